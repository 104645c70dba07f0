package net.syvitro.player.tube;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import net.syvitro.player.tube.database.PlaylistDao;
import net.syvitro.player.tube.fragments.FavoriteFragment;
import net.syvitro.player.tube.fragments.PlaylistFragment;
import net.syvitro.player.tube.model.Song;
import net.syvitro.player.tube.service.MusicServiceLocal;
import net.syvitro.player.tube.tasks.AppState;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.media.MediaStoreStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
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
    /** The main screen that startMain() started last, and its controller, to pause, stop and resume it. */
    protected MainActivity main;
    protected ActivityController<MainActivity> mainController;

    @Before
    public void setUpHost() throws Exception {
        // A new process: Robolectric keeps the app's static fields between tests.
        ReflectionHelpers.setStaticField(AppState.class, "instance", null);
        // Background tasks run at once, so none of them ends in the next test, on its fresh state.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        resetPlaylistDao();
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

    /** Drops the playlist database of the test before, closed, so the next use opens a fresh one. */
    static void resetPlaylistDao() {
        PlaylistDao old = ReflectionHelpers.getStaticField(PlaylistDao.class, "instance");
        if (old != null)
            ReflectionHelpers.<SQLiteDatabase>getField(old, "database").close();
        ReflectionHelpers.setStaticField(PlaylistDao.class, "instance", null);
    }

    /** Starts the main screen; when the app asks for storage, the user grants it (or refuses). */
    protected MainActivity startMain(boolean grantStorage) {
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        idle();
        if (shadowOf(main).getLastRequestedPermission() != null)
            answerStorage(grantStorage);
        return main;
    }

    protected MainActivity startMain() {
        return startMain(true);
    }

    /** Answers the app's storage request through Android's result path, so the app may ask again later. */
    protected void answerStorage(boolean grant) {
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertSame(request, shadowOf(main).getNextStartedActivity());
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (grant)
            shadowOf(app).grantPermissions(names);
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {grant ? 0 : -1});
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, answer);
        idle();
    }

    /** A returning user (storage granted before) starts the main screen on a tab; returns the list with this id. */
    protected RecyclerView openTab(int tab, int listId) {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        startMain();
        showTab(tab);
        return view(main, listId);
    }

    /** Swipes the main screen to a tab. */
    protected void showTab(int tab) {
        ((ViewPager) view(main, R.id.viewpager)).setCurrentItem(tab);
        idle();
    }

    /** Shows the screen the main screen started, as Android does: the main screen pauses, then stops. */
    protected <T extends Activity> T openStarted(Class<T> type) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        mainController.pause();
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        mainController.stop();
        idle();
        return screen;
    }

    /** The user comes back to the main screen: it restarts (which starts it) and resumes. */
    protected void backToMain() {
        mainController.restart().resume();
        idle();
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
        click(row(list, position));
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

    /** The texts with this id in the list's rows, ad rows left out. */
    protected static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            if (row(list, i).findViewById(id) != null)
                texts.add(text(row(list, i), id));
        return texts;
    }

    /** Pulls a list down to refresh it. */
    protected static void pull(SwipeRefreshLayout layout) {
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(layout, "mListener").onRefresh();
        idle();
    }

    /** Taps the "more" button of a song row, then this option of its popup. */
    protected void songMenu(RecyclerView list, int position, int option) {
        click(row(list, position).findViewById(R.id.ib_item_song_more));
        click(popupView(option));
    }

    /** Removes a song from the playlist (or Favorites) shown, through its row's popup. */
    protected void removeTrack(RecyclerView list, int position) {
        click(row(list, position).findViewById(R.id.ib_item_pl_detail_more));
        click(popupView(R.id.pw_pl_detail_remove));
    }

    /** Saves these songs ("title/artist", files of the music folder) as the user's favourites. */
    protected void saveFavorites(String... songs) {
        PlaylistDao dao = PlaylistDao.getInstance(app);
        dao.createPlaylist("Favorites");
        for (String song : songs) {
            String[] f = song.split("/");
            dao.addTracks(Arrays.asList(new Song(0, f[0], f[1], "", "4000",
                    new File(music, f[0] + ".mp3").getAbsolutePath())), "Favorites");
        }
    }

    /** The titles of a playlist's tracks in the database, in order. */
    protected List<String> trackTitles(String playlist) {
        List<String> titles = new ArrayList<>();
        for (Song song : PlaylistDao.getInstance(app).getTracks(playlist))
            titles.add(song.getTitle());
        return titles;
    }

    /** The view with this id in the popup window shown last (song, playlist and artist "more" popups). */
    protected <T extends View> T popupView(int id) {
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        return popup.getContentView().findViewById(id);
    }

    /** Chooses the item with this title in the popup menu shown last. */
    protected void chooseMenuItem(String title) {
        ListView list = find(shadowOf(app).getLatestPopupWindow().getContentView(), ListView.class);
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

    /** The first view of this type in a view tree. */
    protected static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v))
            return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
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

    /** Types into the field of the dialog shown last and presses its positive button. */
    protected static void typeAndAnswer(String text) {
        find(latestDialog().getWindow().getDecorView(), EditText.class).setText(text);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
    }

    protected static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected String string(int id) {
        return app.getString(id);
    }
}
