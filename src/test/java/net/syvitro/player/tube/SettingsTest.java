/*
 * Checks the settings screen opened from the main screen. Its rows should start intents for mail
 * feedback, store rating, more apps and sharing, with web store pages as a fallback when no store
 * app can take a market link. The test also covers the gift row's progress bar, the version label
 * and the back button. Fake apps are registered in Robolectric's package manager before settings
 * is opened, so intent resolution in the activity sees them.
 */
package net.syvitro.player.tube;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;

import net.syvitro.player.tube.activities.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppHarness {

    private SettingsActivity openSettings() {
        startMain();
        click(view(main, R.id.ib_song_settings));
        return openStarted(SettingsActivity.class);
    }

    /**
     * Clicks a row and returns the next intent that the settings activity started, or null if it
     * started none.
     */
    private Intent tap(SettingsActivity settings, int row) {
        click(view(settings, row));
        return shadowOf(settings).getNextStartedActivity();
    }

    /**
     * Registers a fake activity that answers plain-text ACTION_SEND, so a text share intent
     * resolves to it.
     */
    private void installShareApp(String packageName, String activity) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = activity;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
    }

    @Test
    public void rowsOpenMailStoreAndShareTargets() {
        installShareApp("com.twitter.android", "com.twitter.composer.ComposerActivity");
        installShareApp("jp.naver.line.android", "jp.naver.line.android.activity.SelectChatActivity");
        SettingsActivity settings = openSettings();

        // The feedback row starts a chooser wrapping a SENDTO mail intent, which is read back from
        // EXTRA_INTENT.
        Intent mail = tap(settings, R.id.ll_settings_feedback).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@app.example", mail.getDataString());
        assertEquals(string(R.string.feedback_title), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // Activity checking is off in this test, so the market: links are started as they are.
        assertEquals("market://details?id=net.syvitro.player.tube",
                tap(settings, R.id.ll_settings_rate).getDataString());
        assertEquals("market://developer?id=+Co.,+Ltd", tap(settings, R.id.ll_settings_moreapp).getDataString());

        // The chooser's main intent targets the first registered app and its initial intents carry
        // the second. Each carries the store page link as text.
        Intent chooser = tap(settings, R.id.ll_settings_share);
        Intent first = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.twitter.android", first.getPackage());
        assertEquals("http://play.google.com/store/apps/details?id=net.syvitro.player.tube",
                first.getStringExtra(Intent.EXTRA_TEXT));
        Intent second = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals("jp.naver.line.android", second.getPackage());
    }

    @Test
    public void storeLinksFallBackToTheWebAndShareNeedsATarget() {
        // Only a browser for https is registered. checkActivities(true) makes a start fail when no
        // activity can take the intent, so the rows fall back to the https store pages.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Open");
        pm.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        pm.addIntentFilterForActivity(browser, web);
        SettingsActivity settings = openSettings();
        // This is turned on only after settings is open, so just the row taps below are checked.
        shadowOf(app).checkActivities(true);

        assertEquals("https://play.google.com/store/apps/details?id=net.syvitro.player.tube",
                tap(settings, R.id.ll_settings_rate).getDataString());
        assertEquals("https://play.google.com/store/apps/developer?id=+Co.,+Ltd",
                tap(settings, R.id.ll_settings_moreapp).getDataString());
        // No share app is registered, so the share row starts nothing and tap returns null.
        assertNull(tap(settings, R.id.ll_settings_share));
    }

    @Test
    public void giftWaitsForTheAdAndTheVersionAndBackWork() {
        SettingsActivity settings = openSettings();
        // The version label is the app_version string, a space and "1.0".
        assertEquals(string(R.string.app_version) + " 1.0", text(settings.getWindow().getDecorView(),
                R.id.tv_settings_version));

        click(view(settings, R.id.ll_settings_gift));
        assertEquals(View.VISIBLE, view(settings, R.id.pb_settings_gift).getVisibility());
        // The progress bar shows as soon as the gift row is tapped and is gone after 5000 ms of
        // idle time.
        idleFor(5000);
        assertEquals(View.GONE, view(settings, R.id.pb_settings_gift).getVisibility());

        click(view(settings, R.id.toolbar_settings_back));
        assertTrue(settings.isFinishing());
    }
}
