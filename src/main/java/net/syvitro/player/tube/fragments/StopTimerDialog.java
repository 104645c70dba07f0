/*
 * Dialog that lets the user set a stop timer of 0 to 120 minutes with a switch and a seekbar, and
 * shows a live mm:ss countdown. The deadline lives with the StopTimerListener as an
 * elapsedRealtime value, with 0 meaning none. The dialog only mirrors it in remainingMillis, which
 * tickRunnable decreases once a second through a Handler. onStart rebuilds the view from the
 * listener's deadline and resumes the countdown, and onStop stops the ticks but keeps the
 * deadline. Touching the seekbar or turning the switch off clears the deadline, and setListener
 * must be called before the dialog starts because onStart reads from the listener.
 */
package net.syvitro.player.tube.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Locale;

import net.syvitro.player.tube.R;

public class StopTimerDialog extends DialogFragment {

    private SeekBar seekBar;
    private TextView timerText;

    private Handler handler = new Handler();
    /**
     * Local count of time left in milliseconds, used only for display; the real deadline is the
     * listener's end time.
     */
    long remainingMillis = 0;
    /**
     * True while a tick is scheduled; cancelTimer does nothing unless it is set.
     */
    boolean running = false;
    private StopTimerListener listener;


    /**
     * Deadline on the elapsedRealtime clock, which keeps counting in deep sleep; 30 minutes gives
     * now + 1,800,000 ms. The int product stays in range, since the seekbar maximum of 120 gives
     * 7,200,000.
     */
    private long computeEndTime(int minutes) {
        return SystemClock.elapsedRealtime() + (minutes * 60 * 1000);
    }


    /**
     * Removes the pending tick and zeroes the local count; clearing the listener's end time is
     * left to the callers.
     */
    private void cancelTimer() {
        if (running) {
            handler.removeCallbacks(tickRunnable);
            running = false;
            remainingMillis = 0;
        }
    }

    /**
     * The count starts at millis, and the first tick is posted one second later.
     */
    private void startCountdown(long millis) {

        remainingMillis = millis;
        running = true;
        handler.postDelayed(tickRunnable, 1000);

    }

    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // Each tick takes off one second before drawing, and the first tick runs one second
            // after the countdown starts.
            remainingMillis = remainingMillis - 1000;

            //update seekbar progress and timertex according to remainingmillis
            seekBar.setProgress((int) (remainingMillis / (60*1000)));
            // setProgress fires onProgressChanged, which writes the bare minute count into
            // timerText, so the mm:ss text must be set after it. For example, 90,500 ms left
            // becomes 89,500: progress 1, text "01:29".
            timerText.setText(formatTime(remainingMillis));

            //stop countdown if time is up
            if (remainingMillis <= 0) {
                // At zero the chain ends without posting again; the listener's end time is not
                // touched here.
                timerText.setText(R.string.default_position);
                running = false;
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };


    /**
     * Splits the time into whole minutes and leftover seconds, without folding minutes into hours:
     * 125,000 ms gives "02:05" and 5,400,000 ms gives "90:00".
     */
    private String formatTime(long millis) {
        long minutes = (millis / 1000) / 60;
        long seconds = (millis / 1000) % 60;
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }

    /**
     * Brings the seekbar and text in line with the listener's deadline and restarts ticking only
     * if time is left; 1,500,000 ms left shows progress 25 and "25:00". The cast applies to the
     * millis before the division.
     */
    private void refreshTimerView() {

        long millisUntilFinished = getRemainingMillis();
        //update the timertext and seek bar
        int minutes = (int) millisUntilFinished / (60 * 1000);

        seekBar.setProgress(minutes);
        timerText.setText(formatTime(millisUntilFinished));

        if (millisUntilFinished > 0) {
            startCountdown(millisUntilFinished);
        }
    }


    /**
     * Returns the time until the listener's end time, or 0 when no end time is set or it has
     * passed, so the result is never negative.
     */
    private long getRemainingMillis() {

        long endTime = listener.getEndTime();

        long remaining = 0;

        if (endTime > 0) {

            long t = endTime - SystemClock.elapsedRealtime();
            if (t > 0) {
                remaining = t;
            }
        }

        return remaining;
    }

    public void setListener(StopTimerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        //the view to be inflated
        View dialogView = inflater.inflate(R.layout.dialog_stop_timer, null);

        seekBar = (SeekBar) dialogView.findViewById(R.id.sb_timer);
        //modify the color of the thumb
        seekBar.getThumb().setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorToolbar), PorterDuff.Mode.SRC_IN);
        //modify the color of the seekbar
        seekBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorToolbar), PorterDuff.Mode.MULTIPLY);
        // Progress counts minutes, so the timer goes up to two hours.
        seekBar.setMax(120);

        timerText = (TextView) dialogView.findViewById(R.id.tv_timer);

        final RelativeLayout timerLayout = (RelativeLayout) dialogView.findViewById(R.id.rl_timer);

        Switch durationSwitch = (Switch) dialogView.findViewById(R.id.sw_duration);
        //modify the color of the thumb
        durationSwitch.getThumbDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorToolbar), PorterDuff.Mode.MULTIPLY);


        // Turning the switch on only shows the picker and resets it to 0, without setting an end
        // time; turning it off clears the end time and stops the ticks.
        durationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                timerText.setText(R.string.default_position);

                if (isChecked) {
                    timerLayout.setVisibility(View.VISIBLE);
                    //clear the seekbar
                    seekBar.setProgress(0);

                } else {
                    listener.setEndTime(0);

                    timerLayout.setVisibility(View.GONE);
                    cancelTimer();
                }
            }
        });


        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                //reset timer text when seekbar change to 0
                if (progress == 0) {
                    timerText.setText(R.string.default_position);
                } else {
                    timerText.setText(String.valueOf(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Touching the seekbar drops any running timer at once, before a new value is
                // chosen.
                listener.setEndTime(0);
                cancelTimer();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                int value = seekBar.getProgress();

                // Releasing at 0 leaves the timer off. Any other value sets the deadline and a
                // countdown of the same length; 45 gives 2,700,000 ms and shows "44:59" after the
                // first tick.
                if (value == 0) {
                    listener.setEndTime(0);

                } else {
                    listener.setEndTime(computeEndTime(value));
                    startCountdown(value * 60 *1000);

                }

                timerText.setText(String.valueOf(value));
            }
        });

        builder.setView(dialogView).setCancelable(false);
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshTimerView();
    }


    /**
     * Ticks stop while the dialog is stopped, but the listener keeps the end time, so onStart
     * resumes from it.
     */
    @Override
    public void onStop() {
        super.onStop();
        cancelTimer();
    }


    /**
     * The listener owns the deadline in elapsedRealtime milliseconds; the dialog writes 0 to mean
     * no timer and reads it back in getRemainingMillis.
     */
    public interface StopTimerListener {
        void setEndTime(long time);
        long getEndTime();
    }

}
