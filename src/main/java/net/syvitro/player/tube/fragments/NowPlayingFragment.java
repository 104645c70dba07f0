/*
 * Shows the current song's artwork in a spinning avatar and places a native express ad over it.
 * setSong and setSpinning may be called before the view exists, so the song and the spin request
 * are kept and applied in onViewCreated, which then calls showAds. With decoded artwork, showAds
 * runs a countdown over the song's duration that shows and hides the ad in turns; without it, the
 * ad is shown after one second and stays. The close text appears once an ad loads and, when
 * tapped, hides the ad and stops the countdown; onDestroyView also stops the countdown.
 */
package net.syvitro.player.tube.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.NativeExpressAdView;

import net.syvitro.player.tube.R;
import net.syvitro.player.tube.ads.BitmapUtils;
import net.syvitro.player.tube.ads.UiConstants;
import net.syvitro.player.tube.model.Song;

public class NowPlayingFragment extends Fragment {

    private Context context;
    private Song song;
    /**
     * Spin state requested by setSpinning while avatar was null; onViewCreated applies it.
     */
    private boolean spinPending;
    /**
     * At most one countdown runs: every start and every stop cancels and clears the previous one.
     */
    private CountDownTimer hideTimer;
    /**
     * Stores the song title, so artwork is redrawn only when the title changes or the view is
     * new; a new song with the same title keeps the current image.
     */
    private String lastSongTitle = null;
    private ImageView avatar;
    private NativeExpressAdView adView;
    private TextView closeAdsText;
    /**
     * Set by refreshAvatar, true only when the artwork decoded to a bitmap; showAds reads it to
     * choose between the timed and the steady ad.
     */
    private boolean hasCover;
    private RotateAnimation spinAnimation;

    private void refreshAvatar() {
        if (song != null) {
            String currentSongTitle = song.getTitle();
            if (lastSongTitle != null && lastSongTitle.equals(currentSongTitle)) {
                return;
            } else {
                lastSongTitle = currentSongTitle;
            }
            if (song.getArtwork() != null) {
                // getDimension returns pixels for the current screen; the artwork is decoded as a
                // square of that size, and a null decode falls back to the default image.
                int width = (int) this.getActivity().getResources().getDimension(R.dimen.dp_big_image_size);
                int height = width;

                Bitmap image = BitmapUtils.decodeSampledBitmap(song.getArtwork(), width, height);
                if (image != null) {
                    avatar.setImageBitmap(image);
                    hasCover = true;
                } else {
                    avatar.setImageResource(R.drawable.ic_img_song_default_big);
                    hasCover = false;
                }
            } else {
                avatar.setImageResource(R.drawable.ic_img_song_default_big);
                hasCover = false;
            }
        } else {
            avatar.setImageResource(R.drawable.ic_img_song_default_big);
            hasCover = false;
        }
    }

    private void hideAds() {
        // Hides the ad and stops the countdown, so the ad stays hidden until showAds runs again.
        if (adView.getVisibility() == View.VISIBLE) {
            adView.setVisibility(View.INVISIBLE);
        }

        if (hideTimer != null) {
            hideTimer.cancel();
            hideTimer = null;
        }

        closeAdsText.setVisibility(View.GONE);
    }

    private void startHideTimer(final NativeExpressAdView adView) {

        // getDuration is parsed as milliseconds for the countdown; a non-numeric string throws
        // NumberFormatException from Long.parseLong.
        long totalTime = Long.parseLong(song.getDuration());

        if (hideTimer != null) {
            hideTimer.cancel();
            hideTimer = null;
        }

        hideTimer = new CountDownTimer(totalTime, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {

                long currentSecond = millisUntilFinished / 1000;

                // Traced for a 30000 ms song, assuming ticks land on whole seconds: at 30 s left
                // the ad is shown and loaded; at 24 s the 3-second check finds it visible and the
                // 12-second check hides it; at 21 s it is shown and loaded again. So the ad is
                // hidden for about three seconds after each multiple of 12 seconds left.
                if (currentSecond % 3 == 0) {
                    if (adView.getVisibility() != View.VISIBLE) {
                        adView.setVisibility(View.VISIBLE);
                        adView.loadAd(UiConstants.adRequest);
                    }
                }

                if (currentSecond % 12 == 0) {
                    if (adView.getVisibility() == View.VISIBLE) {
                        adView.setVisibility(View.INVISIBLE);
                        closeAdsText.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onFinish() {
                hideTimer.cancel();
                hideTimer = null;
            }
        }.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_playing_player, container, false);

        //Create a Rotate Animation for spinning the avatar.
        spinAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // One full turn every 30000 ms about the centre, at constant speed, repeating until
        // clearAnimation.
        spinAnimation.setDuration(30000);
        spinAnimation.setRepeatCount(Animation.INFINITE);
        spinAnimation.setInterpolator(new LinearInterpolator());

        return rootView;
    }

    public void showAds() {
        if (hasCover) {                             // has song cover, show ads on cover from time to time
            adView.setVisibility(View.INVISIBLE);
            startHideTimer(adView);
        } else {                                    // does not have song cover, show ads indefinitely
            // The ad is shown one second later, and any countdown left from a song with artwork is
            // cancelled so it cannot hide this ad.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    adView.setVisibility(View.VISIBLE);
                    adView.loadAd(UiConstants.adRequest);
                }
            }, 1000);

            if (hideTimer != null) {
                hideTimer.cancel();
                hideTimer = null;
            }
        }
    }

    /**
     * May be called before the view exists: the song is kept and drawn by onViewCreated; otherwise
     * the avatar is redrawn now unless the title is unchanged.
     */
    public void setSong(Context context, Song song) {
        this.context = context;
        this.song = song;

        if (avatar != null) {
            refreshAvatar();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        avatar = (ImageView) getActivity().findViewById(R.id.iv_song_avatar);
        adView = (NativeExpressAdView) getActivity().findViewById(R.id.nav_ads);
        // The listener reads closeAdsText only when an ad loads, and loads start only in showAds
        // or the countdown, both after the assignment below.
        adView.setAdListener(new AdListener()
        {
            @Override
            public void onAdLoaded()
            {
                super.onAdLoaded();

                closeAdsText.setVisibility(View.VISIBLE);
            }
        });

        closeAdsText = (TextView) getActivity().findViewById(R.id.tv_close_ads);
        closeAdsText.setVisibility(View.GONE);
        closeAdsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideAds();
            }
        });

        // This must run before showAds, which reads the hasCover value set here. The new view
        // is drawn even when the song is unchanged.
        lastSongTitle = null;
        refreshAvatar();
        // Applies a spin request stored while the view did not exist.
        setSpinning(spinPending);
        showAds();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The timer works on this view's ad; showAds starts a new one for the next view.
        if (hideTimer != null) {
            hideTimer.cancel();
            hideTimer = null;
        }
    }

    /**
     * With no avatar yet, only the request is stored; with an avatar, the animation starts or
     * stops at once.
     */
    public void setSpinning(boolean spinning) {
        if (avatar != null) {

            if (spinning) {
                avatar.startAnimation(spinAnimation);
            } else {
                avatar.clearAnimation();
            }
        } else {
            spinPending = spinning;
        }
    }
}
