package net.syvitro.player.tube;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import net.syvitro.player.tube.database.PlaylistDao;
import net.syvitro.player.tube.fragments.FavoriteFragment;
import net.syvitro.player.tube.fragments.PlaylistFragment;
import net.syvitro.player.tube.service.MusicServiceLocal;
import net.syvitro.player.tube.tasks.AppState;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import stubs.media.MediaStoreStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up for the tests: the sample library (a copy, since jobs delete and rename files) served by the
 * media-library stand-in, the playback service bound as Android binds it, fresh process-wide state, and the
 * user's gestures: start the main screen and grant storage, tap, pick a popup row, answer a dialog.
 */
public abstract class AppHarness {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected Application app;
    protected File music;
    protected MediaStoreStub media;
    protected MusicServiceLocal service;

    @Before
    public void setUpHost() throws Exception {
        // A new process: Robolectric keeps the app's static fields between tests.
        ReflectionHelpers.setStaticField(AppState.class, "instance", null);
        ReflectionHelpers.setStaticField(PlaylistDao.class, "instance", null);
        ReflectionHelpers.setStaticField(MainActivity.class, "fabPositioned", false);
        ReflectionHelpers.setStaticField(FavoriteFragment.class, "pendingRefresh", false);
        ReflectionHelpers.setStaticField(PlaylistFragment.class, "detailRequested", false);
        ReflectionHelpers.setStaticField(PlaylistFragment.class, "refreshRequested", false);
        music = tmp.newFolder("music");
        for (File f : new File("sample/music").listFiles())
            Files.copy(f.toPath(), new File(music, f.getName()).toPath());
        media = MediaStoreStub.install(music);
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(MusicServiceLocal.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicServiceLocal.class), service.onBind(null));
    }

    @After
    public void tearDownHost() {
        media.shutdown();
    }

    /** Starts the main screen; when the app asks for storage, the user grants it (or refuses). */
    protected MainActivity startMain(boolean grantStorage) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        MainActivity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            int[] results = new int[request.requestedPermissions.length];
            if (grantStorage)
                shadowOf(app).grantPermissions(request.requestedPermissions);
            else
                java.util.Arrays.fill(results, -1);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            idle();
        }
        return activity;
    }

    protected MainActivity startMain() {
        return startMain(true);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main looper (playback, delayed posts). */
    protected static void idleFor(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    protected static <T extends View> T view(Activity activity, int id) {
        return activity.findViewById(id);
    }

    protected static void click(View v) {
        v.performClick();
        idle();
    }

    /** Taps row {@code position} of a list as the user does (ad rows count). */
    protected static void tapRow(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        click(list.findViewHolderForAdapterPosition(position).itemView);
    }

    /** The row views of a list, laid out, in order. */
    protected static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The view with this id in the popup window shown last (song, playlist and artist "more" popups). */
    protected <T extends View> T popupView(int id) {
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        return popup.getContentView().findViewById(id);
    }

    /** Chooses the item with this title in the popup menu shown last. */
    protected void chooseMenuItem(String title) {
        ViewGroup content = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
        ListView list = findList(content);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View item = list.getAdapter().getView(i, null, list);
            if (title.equals(findText(item))) {
                list.performItemClick(item, i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private static ListView findList(View v) {
        if (v instanceof ListView)
            return (ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) v).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    private static String findText(View v) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            return ((TextView) v).getText().toString();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String found = findText(((ViewGroup) v).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE / NEGATIVE) of the dialog shown last. */
    protected static void answerDialog(int which) {
        click(((android.support.v7.app.AlertDialog) latestDialog()).getButton(which));
    }

    protected static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected String string(int id) {
        return app.getString(id);
    }
}
