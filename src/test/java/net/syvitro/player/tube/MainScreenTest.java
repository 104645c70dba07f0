/*
 * Exercises the main activity's shell: switching tabs and hiding the keyboard, the draggable
 * now-playing button and its saved position, and the exit dialog with its never-ask option. It
 * also covers broadcasts that arrive while the music service is unbound, and the chain of crash
 * handlers. Each test starts the activity, acts on real views and idles the main looper after each
 * step, so posted work finishes before the assertions. Two tests start a second activity instance
 * to check what is kept in shared preferences.
 */
package net.syvitro.player.tube;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import net.syvitro.player.tube.activities.PlayerActivity;
import net.syvitro.player.tube.ads.AdUtils;
import net.syvitro.player.tube.service.MusicServiceLocal;
import net.syvitro.player.tube.service.PlayerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppHarness {

    @Test
    public void tappingATabShowsItsPageAndHidesTheKeyboard() {
        startMain();
        TabLayout tabs = view(main, R.id.sliding_tabs);
        ViewPager pager = view(main, R.id.viewpager);
        InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        String[] titles = {"Songs", "Favorites", "Albums", "Artists", "Playlists"};
        // Five tabs are expected, in the order held in titles.
        assertEquals(5, tabs.getTabCount());

        click(view(main, R.id.ib_song_search));
        // Robolectric reports no focused view unless told, so say where Android puts the focus.
        shadowOf(main).setCurrentFocus(view(main, R.id.actv_song_search_track));
        // Opening search focuses the search field and shows the soft keyboard, and tapping any tab
        // must hide it.
        assertTrue(shadowOf(imm).isSoftInputVisible());
        click(tabs.getTabAt(4).view);
        assertFalse(shadowOf(imm).isSoftInputVisible());

        for (int i = 0; i < titles.length; i++) {
            click(tabs.getTabAt(i).view);
            assertEquals(i, pager.getCurrentItem());
            for (int t = 0; t < titles.length; t++) {
                TextView title = tabs.getTabAt(t).getCustomView().findViewById(R.id.tv_tab_title);
                assertEquals(titles[t], title.getText().toString());
                // Only the selected tab's title takes the active toolbar colour; every other title
                // uses the inactive colour.
                assertEquals(ContextCompat.getColor(main, t == i ? R.color.colorToolbar : R.color.colorToolbarInactive),
                        title.getCurrentTextColor());
            }
        }
    }

    @Test
    public void nowPlayingButtonOpensThePlayerAndStaysWhereDragged() {
        startMain();
        FloatingActionButton fab = view(main, R.id.fab_playing);
        // The button stays hidden until something plays; idleFor(100) lets the step that shows it
        // run after the tap.
        assertEquals(View.GONE, fab.getVisibility());
        tapRow((RecyclerView) view(main, R.id.rv_song), 0);
        idleFor(100);
        assertEquals(View.VISIBLE, fab.getVisibility());
        assertEquals("Gif", fab.getContentDescription());

        float x = fab.getX();
        float y = fab.getY();
        touch(fab, MotionEvent.ACTION_DOWN, x + 10, y + 10);
        // A move of 2 by 1 pixels still counts as a tap and opens the player.
        touch(fab, MotionEvent.ACTION_UP, x + 12, y + 11);
        assertEquals(PlayerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        touch(fab, MotionEvent.ACTION_DOWN, x + 10, y + 10);
        // A drag by (-50, -100) moves the button by the same amount, starts no activity, and
        // stores the new corner in FAB_X and FAB_Y.
        touch(fab, MotionEvent.ACTION_MOVE, x - 40, y - 90);
        touch(fab, MotionEvent.ACTION_UP, x - 40, y - 90);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(x - 50, fab.getX(), 0.5f);
        assertEquals(y - 100, fab.getY(), 0.5f);
        SharedPreferences prefs = main.getSharedPreferences("net.syvitro.player.tube.FAB_PREF", 0);
        assertEquals(x - 50, prefs.getFloat("FAB_X", 0), 0.5f);
        assertEquals(y - 100, prefs.getFloat("FAB_Y", 0), 0.5f);

        touch(fab, MotionEvent.ACTION_DOWN, x - 40, y - 90);
        // A drag far off screen is clamped: x to 2 and y to the status bar height, so the button
        // stays below the status bar.
        touch(fab, MotionEvent.ACTION_MOVE, -500, -500);
        touch(fab, MotionEvent.ACTION_UP, -500, -500);
        assertEquals(2, fab.getX(), 0.5f);
        assertEquals(AdUtils.getStatusBarHeight(main), fab.getY(), 0.5f);
        float savedX = prefs.getFloat("FAB_X", 0);
        float savedY = prefs.getFloat("FAB_Y", 0);

        MainActivity again = startMain();
        FloatingActionButton restored = view(again, R.id.fab_playing);
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) restored.getLayoutParams();
        assertEquals(View.VISIBLE, restored.getVisibility());
        assertEquals(Gravity.TOP | Gravity.START, params.gravity);
        // On restart the saved corner becomes margins under TOP|START gravity, with the top margin
        // equal to the rounded saved y less 50; for example, a saved y of 75.0 gives a top margin
        // of 25.
        assertEquals(Math.round(savedY) - 50, params.topMargin);
        assertEquals(Math.round(savedX), params.leftMargin);
    }

    @Test
    public void backAsksBeforeLeavingUntilToldNeverToAsk() {
        startMain();
        main.onBackPressed();
        idle();
        // Declining keeps the activity open, and the next back press must show the dialog again.
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        idle();
        assertTrue(latestDialog().isShowing());
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());

        MainActivity again = startMain();
        again.onBackPressed();
        idle();
        // The never-show-again tick is kept even though the answer is negative, so on the next
        // back press the activity finishes at once and shows no dialog.
        click(latestDialog().findViewById(R.id.cb_never_show_again));
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(again.isFinishing());
        again.onBackPressed();
        idle();
        assertTrue(again.isFinishing());
        assertFalse(latestDialog().isShowing());
    }

    @Test
    public void playerBroadcastsBeforeTheServiceConnectsAreDropped() {
        // The service can never bind here, so these broadcasts reach an activity that has no
        // service, and they must be ignored with the button kept hidden.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, MusicServiceLocal.class));
        startMain();
        app.sendBroadcast(new Intent("ACTION_NEXT_PREV_FROM_SERVICE_ALM"));
        app.sendBroadcast(new Intent("ACTION_PLAYER_CHANGE_STATE_ALM").putExtra("PLAYER_STATE_ALM", PlayerState.STARTED));
        idle();
        assertEquals(View.GONE, view(main, R.id.fab_playing).getVisibility());
    }

    @Test
    public void aCrashIsLoggedThenHandedToTheSystemHandler() throws Exception {
        final List<Throwable> crashes = new ArrayList<>();
        // The static handler is swapped for a recorder and put back in the finally block, because
        // static fields outlive this test and would change later ones.
        Thread.UncaughtExceptionHandler system = ReflectionHelpers.getStaticField(MainActivity.class, "systemHandler");
        ReflectionHelpers.setStaticField(MainActivity.class, "systemHandler", new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                crashes.add(ex);
            }
        });
        try {
            startMain();
            Thread worker = new Thread() {
                @Override
                public void run() {
                    throw new IllegalStateException("broken");
                }
            };
            worker.start();
            // join waits for the thread to end, and the uncaught handler runs on that thread
            // before it ends, so the recorder already holds the exception.
            worker.join();
            assertEquals("broken", crashes.get(0).getMessage());
        } finally {
            ReflectionHelpers.setStaticField(MainActivity.class, "systemHandler", system);
        }
    }

    /**
     * Builds an event at the current uptime, sends it straight to the view and recycles it, then
     * idles so any work the listener posted runs before the next step.
     */
    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }
}
