/*
 * Runs the main screen: a five-page tab pager, a draggable floating button that opens the player,
 * a bottom banner, an interstitial, and native ad views shared through UiConstants. Between
 * onStart and onStop it binds to MusicServiceLocal and listens for its player broadcasts. Service
 * state goes through handlePlayerState and refreshPlayerState into AppState slots 1 and 2, and
 * then into a refresh of the current pager page. playQueue and startShuffle load a source's songs
 * into the service. onCreate must create the shared native ad views before initAds attaches their
 * listeners. The back key goes to a library helper first, then to an optional exit dialog that
 * borrows the shared player ad view.
 */
package net.syvitro.player.tube;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.List;

import net.syvitro.player.tube.activities.PlayerActivity;
import net.syvitro.player.tube.adapter.MainPagerAdapter;
import net.syvitro.player.tube.ads.AdUtils;
import net.syvitro.player.tube.ads.UiConstants;
import net.syvitro.player.tube.fragments.ArtistPageFragment;
import net.syvitro.player.tube.fragments.SongFragment;
import net.syvitro.player.tube.model.QueryParams;
import net.syvitro.player.tube.model.Song;
import net.syvitro.player.tube.service.MusicServiceLocal;
import net.syvitro.player.tube.service.PlayerState;
import net.syvitro.player.tube.tasks.AppState;
import net.syvitro.player.tube.tasks.SongLibrary;

public class MainActivity extends AppCompatActivity {

    /**
     * Null until onServiceConnected and again after onServiceDisconnected. playQueue,
     * startShuffle, showPlayerFab and refreshPlayerState use it without a check, so they need a
     * connected service.
     */
    private MusicServiceLocal musicService;
    /**
     * Created lazily in the first onStart and reused for every later bind.
     */
    private Intent serviceIntent;
    /**
     * Set from bindService's return in onStart and from the connection callbacks. onStop unbinds
     * only while it is true.
     */
    private boolean serviceBound = false;

    private FloatingActionButton playingFab;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    /**
     * One flag per pager page. onCreate allocates all five after the tabs are built. The array is
     * passed to the adapter's refreshFlagged by flagTab and on every page change.
     */
    private boolean[] tabFlags;
    /**
     * Set once positionFab has run in onCreate. A restored position sets it first, so the default
     * banner shift is then skipped.
     */
    private boolean fabPositioned = false;
    /** The handler that was in place before this app's, which ends the crashed process. */
    private static Thread.UncaughtExceptionHandler systemHandler = Thread.getDefaultUncaughtExceptionHandler();

    private InterstitialAd interstitialAd;
    private AdView bannerAd;
    /**
     * True from the end of onCreate until the first onResume, which clears it instead of reshowing
     * the banner.
     */
    private boolean created;
    /**
     * Set when a loaded banner is made visible and cleared when banner retries run out. onResume
     * uses it to reshow the banner that onPause hid.
     */
    private boolean bannerVisible;
    /**
     * Counts interstitial reloads after failures, at most 3. Reset when the ad closes and on every
     * onStart.
     */
    private int interstitialFailCount = 0;
    /**
     * Counts banner reloads after failures, capped at 5. Nothing in this class resets it.
     */
    private int bannerRetryCount = 0;
    /**
     * Holds the ad container of the most recently built exit dialog.
     */
    private LinearLayout exitAdContainer;

    /**
     * Requires a bound service, because musicService is null before onServiceConnected. The state
     * is published with isPlaying() read before playCurrent, so pages show the previous flag
     * until a state broadcast arrives.
     */
    public void playQueue(Song song, String source, int position) {

        // bringToFront raises the button to the top of its parent's drawing order, so pages do not
        // cover it wherever it has been dragged.
        playingFab.setVisibility(View.VISIBLE);
        playingFab.bringToFront();

        // The whole list for source becomes the service playlist, and song and position pick the
        // entry within it.
        List<Song> songs = SongLibrary.getSongs(this, source);
        musicService.setPlaylist(songs);
        musicService.setCurrentSong(song);
        musicService.setSourceName(source);
        musicService.setPosition(position);
        refreshPlayerState(musicService.isPlaying());
        musicService.playCurrent();

    }

    /**
     * Shuffle is set in the service before playQueue runs playCurrent. Nothing in this class turns
     * it off again.
     */
    public void startShuffle(Song song, String source, int position) {

        musicService.setShuffle(true);
        playQueue(song, source, position);

    }

    /**
     * position must be 0..4, since tabFlags has five entries. Flags are only ever set to true,
     * never cleared, and the whole array is pushed to the adapter.
     */
    public void flagTab(int position) {

        MainPagerAdapter adapter = (MainPagerAdapter) viewPager.getAdapter();
        tabFlags[position] = true;
        adapter.refreshFlagged(tabFlags);

    }

    /**
     * Sets every flag except currentTab but, unlike flagTab, does not push the array to the
     * adapter. The change shows at the next page selection or flagTab call. A currentTab outside
     * 0..4 marks all five.
     */
    public void markOtherTabs(int currentTab) {

        for (int i = 0; i < tabFlags.length; i++)
            if (i != currentTab)
                tabFlags[i] = true;

    }

    /**
     * Must run after the shared ad views are assigned in onCreate. Each view's visibility follows
     * its last load result, and loads of the home and songs ads refresh pages 0 and 3.
     */
    public void initAds() {

        // The player ad appears only inside the exit dialog, so its listener only toggles
        // visibility and keeps no loaded flag.
        UiConstants.nativeAdPlayer.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                UiConstants.nativeAdPlayer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                UiConstants.nativeAdPlayer.setVisibility(View.GONE);
            }
        });

        UiConstants.nativeAdHome.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                UiConstants.nativeAdHome.setVisibility(View.VISIBLE);
                UiConstants.nativeAdHomeLoaded = true;
                // The loaded flag is set before refreshFragments, so pages 0 and 3 see true when
                // they refresh.
                refreshFragments();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                UiConstants.nativeAdHome.setVisibility(View.GONE);
                UiConstants.nativeAdHomeLoaded = false;
            }
        });

        UiConstants.nativeAdSongs.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                UiConstants.nativeAdSongs.setVisibility(View.VISIBLE);
                UiConstants.nativeAdSongsLoaded = true;
                refreshFragments();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                UiConstants.nativeAdSongs.setVisibility(View.GONE);
                UiConstants.nativeAdSongsLoaded = false;
            }
        });

        // A favorites load sets its flag but refreshes no page.
        UiConstants.nativeAdFavorites.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                UiConstants.nativeAdFavorites.setVisibility(View.VISIBLE);
                UiConstants.nativeAdFavoritesLoaded = true;
            }

            @Override
            public void onAdFailedToLoad(int i) {
                UiConstants.nativeAdFavorites.setVisibility(View.GONE);
                UiConstants.nativeAdFavoritesLoaded = false;
            }
        });

        // Each initAds call replaces the shared banner in UiConstants. Its listener only records
        // bannerLoaded and never changes visibility. It is separate from bannerAd, the view in
        // this activity's layout.
        UiConstants.bannerAd = AdUtils.createBannerAd(this);
        UiConstants.bannerAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                UiConstants.bannerLoaded = true;
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                UiConstants.bannerLoaded = false;
            }
        });

    }

    /**
     * Pages not yet created are skipped. The casts assume page 0 is a SongFragment and page 3 an
     * ArtistPageFragment.
     */
    public void refreshFragments() {

        // ViewPager fragments are tagged "android:switcher:<pager id>:<position>"
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":0");
        // Each lookup returns null for a page the pager has not created, which the checks below
        // skip.
        Fragment artistsFragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":3");

        if (fragment != null)
            ((SongFragment) fragment).refreshAdapter();

        if (artistsFragment != null)
            ((ArtistPageFragment) artistsFragment).reload();

    }

    /**
     * Callbacks arrive on the main thread, possibly after onStart has returned. State is therefore
     * read straight from the service on connect, not left to a broadcast.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The cast works only for the LocalBinder that MusicServiceLocal returns from an
            // in-process bind.
            MusicServiceLocal.LocalBinder binder = (MusicServiceLocal.LocalBinder) service;
            musicService = binder.getService();

            if (musicService != null) {

                serviceBound = true;

                // With nothing loaded the button stays hidden and AppState keeps its onCreate seed
                // values.
                if (musicService.getCurrentSong() != null) {
                    showPlayerFab();
                    refreshPlayerState(musicService.isPlaying());
                }

            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // unbindService does not trigger this callback. It covers a lost connection, after
            // which the service-dependent methods must not run until a reconnect.
            serviceBound = false;
            musicService = null;
        }
    };

    @Override
    public void onBackPressed() {

        // The helper gets the first say. When it returns true the press is consumed, and neither
        // the dialog nor finish runs.
        if (!com.banana.lib.BackPressHelper.handle(this, 1, "", getString(R.string.app_name))) {

            // This is the same preference file and key that the dialog's checkbox writes, so once
            // it is ticked later back presses finish at once.
            SharedPreferences sp = getSharedPreferences("net.syvitro.player.tube.EXIT_APP_PREF", Context.MODE_PRIVATE);
            boolean neverAsk = sp.getBoolean("EXIT_APP_SEL", false);

            if (!neverAsk) {

                showExitDialog();

            } else {

                finish();

            }

        }

    }

    private void showExitDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.msg_exit_app);

        View dialogView = this.getLayoutInflater().inflate(R.layout.dialog_exit_app, null);
        exitAdContainer = (LinearLayout) dialogView.findViewById(R.id.ll_ads_container_exit);
        // addView throws IllegalStateException if the shared view still has a parent. The dismiss
        // listener below removes it so the next dialog can add it again.
        exitAdContainer.addView(UiConstants.nativeAdPlayer);

        CheckBox cb = (CheckBox) dialogView.findViewById(R.id.cb_never_show_again);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences sp = getSharedPreferences("net.syvitro.player.tube.EXIT_APP_PREF", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                // Written on every toggle, so unticking before leaving turns the question back on.
                editor.putBoolean("EXIT_APP_SEL", isChecked);
                editor.apply();
            }
        });

        builder.setView(dialogView);

        builder.setPositiveButton(R.string.msg_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only Yes finishes the activity.
                MainActivity.this.finish();
            }
        });

        // The ad view is shared, so detach it when the dialog goes away
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (UiConstants.nativeAdPlayer.getParent() != null)
                    ((ViewGroup) UiConstants.nativeAdPlayer.getParent()).removeView(UiConstants.nativeAdPlayer);
            }
        });

        builder.setNegativeButton(R.string.msg_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel also dismisses the dialog, so the ad view is detached on No as well.
                dialog.cancel();
            }
        });

        builder.show();

    }

    /**
     * Only active between onStart and onStop, so broadcasts sent while the activity is stopped are
     * missed. Broadcasts that arrive before the service connects are dropped; onServiceConnected
     * shows the service's state.
     */
    private BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (musicService == null)
                return;

            String action = intent.getAction();

            // The two actions are tested independently, not as if/else.
            if ("ACTION_PLAYER_CHANGE_STATE_ALM".equals(action)) {
                // Precondition: the extra is a non-null PlayerState, since handlePlayerState
                // switches on it.
                PlayerState state = (PlayerState) intent.getSerializableExtra("PLAYER_STATE_ALM");
                handlePlayerState(state);
            }

            // Track changes from the service carry no state extra, so only the current isPlaying
            // value is republished.
            if ("ACTION_NEXT_PREV_FROM_SERVICE_ALM".equals(action))
                refreshPlayerState(musicService.isPlaying());

        }
    };

    /**
     * Reuses the tab's existing custom view when one is given. Null inflates a fresh view, as
     * initTabs does for all five tabs. Only the selected tab gets the selected icon and the
     * toolbar colour.
     */
    private void updateTab(View tabView, int position, boolean selected) {

        if (tabView == null)
            tabView = getLayoutInflater().inflate(R.layout.title_tab_layout, null);

        ImageView iconIv = (ImageView) tabView.findViewById(R.id.iv_tab_icon);
        TextView titleTv = (TextView) tabView.findViewById(R.id.tv_tab_title);

        // position indexes three parallel UiConstants arrays, so each needs an entry for every
        // tab.
        titleTv.setText(UiConstants.tabTitles[position]);

        if (selected) {
            iconIv.setImageResource(UiConstants.tabIconsSelected[position]);
            titleTv.setTextColor(ContextCompat.getColor(this, R.color.colorToolbar));
        } else {
            iconIv.setImageResource(UiConstants.tabIcons[position]);
            titleTv.setTextColor(ContextCompat.getColor(this, R.color.colorToolbarInactive));
        }

        // Needs a tab at position, which exists only after setupWithViewPager has built the tabs.
        tabLayout.getTabAt(position).setCustomView(tabView);

    }

    /**
     * Must run after setupWithViewPager. Page 0 starts selected, matching the pager's first item.
     */
    private void initTabs() {

        updateTab(null, 0, true);
        updateTab(null, 1, false);
        updateTab(null, 2, false);
        updateTab(null, 3, false);
        updateTab(null, 4, false);

    }

    /**
     * Called only when the service has a current song. The service's own state then chooses the
     * icon.
     */
    private void showPlayerFab() {

        if (playingFab.getVisibility() != View.VISIBLE)
            playingFab.setVisibility(View.VISIBLE);

        handlePlayerState(musicService.getPlayerState());

    }

    /**
     * Of the states handled, only STARTED shows the animated icon and publishes playing as true.
     * Every other case shows the inactive icon and publishes false.
     */
    private void handlePlayerState(PlayerState state) {

        switch (state) {

            case INITIALIZED:
            case IDLE:
                setFabIcon(false);
                refreshPlayerState(false);
                break;

            case ERROR:
                // The player is cleared before the UI is updated, so the published state matches
                // an idle player.
                musicService.clearPlayer();
                setFabIcon(false);
                refreshPlayerState(false);
                break;

            case STARTED:
                setFabIcon(true);
                refreshPlayerState(true);
                break;
            case PAUSED:
                setFabIcon(false);
                refreshPlayerState(false);
                break;

            case STOPPED:
            case COMPLETED:
                setFabIcon(false);
                refreshPlayerState(false);
                break;

            case RELEASE:
                setFabIcon(false);
                refreshPlayerState(false);
                break;

        }

    }

    /**
     * With stored false, the default bottom margin is raised by the SMART_BANNER height. With
     * stored true, the button is pinned top-start at the saved point, lifted by 50 px: a saved
     * (300, 800) adds 300 to leftMargin and 750 to topMargin. Margins are added to, so a second
     * call shifts the button again.
     */
    private void positionFab(boolean stored, float x, float y) {

        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) playingFab.getLayoutParams();

        if (!stored) {

            int bannerHeight = AdSize.SMART_BANNER.getHeightInPixels(this);
            params.bottomMargin += bannerHeight;

        } else {

            params.gravity = Gravity.TOP | Gravity.START;
            params.topMargin += Math.round(y) - 50;
            params.leftMargin += Math.round(x);

        }

        playingFab.setLayoutParams(params);

    }

    /**
     * Without a current song nothing is published and no page refreshes. Slot 2 gets title,
     * artist, path, source and playing; slot 1 gets the queue position.
     */
    private void refreshPlayerState(boolean playing) {

        if (musicService.getCurrentSong() != null) {

            Song song = musicService.getCurrentSong();

            AppState.getInstance().put(2, QueryParams.obtain(song.getTitle(), song.getArtist(), song.getPath(), musicService.getSourceName(), playing));
            AppState.getInstance().put(1, musicService.getPosition());

            ((MainPagerAdapter) viewPager.getAdapter()).refreshPage(viewPager.getCurrentItem());

        }

    }

    /**
     * true loads the animated raw GIF into the button through Glide, and false sets a static
     * drawable.
     */
    private void setFabIcon(boolean play) {

        if (play) {

            playingFab.setContentDescription("Gif");
            Glide.with(this).load(R.raw.playing_icon).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).crossFade().into(playingFab);

        } else {

            playingFab.setImageResource(R.drawable.playing_icon_inactive);

        }

    }

    /**
     * The library initializer runs on a new thread so onCreate does not wait for it. Exceptions
     * inside run are printed and swallowed; the outer catch only covers creating and starting the
     * thread.
     */
    private void initLibraryAsync() {

        try {

            Thread t = new Thread() {
                @Override
                public void run() {
                    try {
                        com.banana.lib.Initializer.init(MainActivity.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            t.start();

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState means no saved fragment or view state is
        // restored, so the pager builds its pages fresh.
        super.onCreate(null);
        setContentView(R.layout.root_layout);

        // Each uncaught exception on any thread is logged, then passed to systemHandler, so the
        // process still ends as before. systemHandler is static and captured when the class loads,
        // so a recreated activity installs a new wrapper around that same handler rather than
        // around the previous wrapper.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                Log.e("ERROR zzz: " + Thread.currentThread().getStackTrace()[2], ex.getLocalizedMessage());
                systemHandler.uncaughtException(thread, ex);
            }
        });

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // A limit of 4 keeps all five pages alive, so refreshFragments can find pages 0 and 3 by
        // tag.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager(), this));

        tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(viewPager);

        initTabs();
        // Allocated after initTabs. It must exist before any page selection or flagTab call.
        tabFlags = new boolean[5];

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Ignore
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Ignore
            }

            @Override
            public void onPageSelected(int position) {

                // Every tab's view is restyled, with only the chosen position highlighted.
                for (int i = 0; i < tabLayout.getTabCount(); i++) {

                    View customView = tabLayout.getTabAt(i).getCustomView();
                    updateTab(customView, i, position == i);

                }

                // Adapter refresh errors are printed and ignored, so the player-state refresh and
                // keyboard hiding still run.
                try {

                    MainPagerAdapter adapter = (MainPagerAdapter) viewPager.getAdapter();
                    adapter.refreshFlagged(tabFlags);
                    adapter.refreshPageAds(position);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (musicService != null)
                    refreshPlayerState(musicService.isPlaying());

                AdUtils.setKeyboardVisible(MainActivity.this, false);

            }
        });

        playingFab = (FloatingActionButton) findViewById(R.id.fab_playing);

        // 999999 marks a position that was never saved
        SharedPreferences sp = getSharedPreferences("net.syvitro.player.tube.FAB_PREF", Context.MODE_PRIVATE);
        float x = sp.getFloat("FAB_X", 999999f);
        float y = sp.getFloat("FAB_Y", 999999f);

        // A position is restored only when both coordinates were saved.
        if (x != 999999f && y != 999999f) {
            fabPositioned = true;
            positionFab(true, x, y);
        }

        // Hidden until there is something to play. playQueue and showPlayerFab make it visible.
        playingFab.setVisibility(View.GONE);
        // Dragging moves the button with the finger. On release it is clamped to the screen, then
        // either opens the player when it barely moved or saves its new position.
        playingFab.setOnTouchListener(new View.OnTouchListener() {

            float downX;
            float downY;
            float startOffsetX;
            float startOffsetY;
            int lastAction;

            private void savePosition(float x, float y) {
                SharedPreferences sp = getSharedPreferences("net.syvitro.player.tube.FAB_PREF", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putFloat("FAB_X", x);
                editor.putFloat("FAB_Y", y);
                editor.apply();
            }

            // Clamps x to [2, width - fabSize] and y to [statusBarHeight, height - (tabHeight +
            // bannerHeight + fabSize)]. For example, a width of 1080 and a fabSize of 168 cap x at
            // 912.
            private void snapToBounds(View view) {

                int[] dimens = AdUtils.getScreenSize(MainActivity.this);
                int fabSize = (int) getResources().getDimension(R.dimen.fab_size);
                int statusBarHeight = AdUtils.getStatusBarHeight(MainActivity.this);

                if (view.getX() < 2) {

                    view.setX(2);

                } else if (view.getX() > (dimens[0] - fabSize)) {

                    view.setX(dimens[0] - fabSize);

                }

                if (view.getY() < statusBarHeight) {
                    view.setY(statusBarHeight);
                } else {
                    int tabHeight = (int) getResources().getDimension(R.dimen.tab_height);
                    int bannerHeight = AdSize.SMART_BANNER.getHeightInPixels(MainActivity.this);
                    int maxLimit = tabHeight + bannerHeight + fabSize;

                    if (view.getY() > (dimens[1] - maxLimit))
                        view.setY(dimens[1] - maxLimit);
                }

            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getActionMasked()) {

                    case MotionEvent.ACTION_DOWN:

                        downX = v.getX();
                        downY = v.getY();

                        // These offsets keep the grab point under the finger. A view at x 100
                        // pressed at raw x 130 gives -30, so a move to raw 400 places it at 370.
                        startOffsetX = v.getX() - event.getRawX();
                        startOffsetY = v.getY() - event.getRawY();

                        lastAction = MotionEvent.ACTION_DOWN;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        v.setY(event.getRawY() + startOffsetY);
                        v.setX(event.getRawX() + startOffsetX);

                        lastAction = MotionEvent.ACTION_MOVE;
                        break;

                    case MotionEvent.ACTION_UP:

                        // Clamping runs before the click test, so the 5 px comparison uses the
                        // clamped position.
                        snapToBounds(v);

                        // A release close to the press point counts as a click
                        if ((Math.abs(v.getX() - downX) < 5F) && (Math.abs(v.getY() - downY) < 5F)) {

                            Intent intent = new Intent(MainActivity.this, PlayerActivity.class);
                            MainActivity.this.startActivity(intent);
                            AdUtils.setKeyboardVisible(MainActivity.this, false);

                        } else {

                            // Saved as view x and y. On the next onCreate, positionFab adds them
                            // to the margins with top-start gravity and lifts y by 50.
                            savePosition(v.getX(), v.getY());

                        }

                        // A press with no move breaks out and returns true. After a move the case
                        // falls through to default and returns false.
                        if (lastAction == MotionEvent.ACTION_DOWN)
                            break;

                    // Other actions, including ACTION_CANCEL, return false and leave the button
                    // where the drag left it, unclamped and unsaved.
                    default:
                        return false;
                }

                return true;

            }
        });

        // Seeds the AppState slots before any song plays: empty song fields, not playing, and
        // position -1.
        AppState.getInstance().put(2, QueryParams.obtain("", "", "", "", false));
        AppState.getInstance().put(1, -1);

        initLibraryAsync();

        ImageView playingIcon = (ImageView) findViewById(R.id.iv_playing_icon_cache);
        // A hidden view loads the same GIF with the SOURCE disk cache strategy, so setFabIcon can
        // later read the original bytes from Glide's disk cache.
        Glide.with(this).load(R.raw.playing_icon).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).dontAnimate().dontTransform().into(playingIcon);

        created = true;

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_interstitial_id));

        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Retries at most three times after failures. The count is cleared when an ad
                // closes and on every onStart.
                if (interstitialFailCount < 3) {
                    interstitialAd.loadAd(UiConstants.adRequest);
                    interstitialFailCount++;
                }
            }

            @Override
            public void onAdClosed() {
                // After an ad closes a new one is requested, so the next onResume attempt can show
                // it.
                interstitialFailCount = 0;
                interstitialAd.loadAd(UiConstants.adRequest);
            }
        });

        interstitialAd.loadAd(UiConstants.adRequest);

        bannerAd = (AdView) findViewById(R.id.adView3);
        bannerAd.setVisibility(View.GONE);
        bannerAd.loadAd(UiConstants.adRequest);
        bannerAd.setAdListener(new AdListener() {

                                   @Override
                                   public void onAdLoaded() {
                                       super.onAdLoaded();
                                       // The banner appears 2.5 s after each successful load. A
                                       // failure hides it and retries up to five times, and after
                                       // that clears bannerVisible.
                                       new Handler().postDelayed(new Runnable() {
                                           @Override
                                           public void run() {
                                               bannerAd.setVisibility(View.VISIBLE);
                                               bannerVisible = true;
                                           }
                                       }, 2500);
                                   }

                                   @Override
                                   public void onAdFailedToLoad(int i) {
                                       bannerAd.setVisibility(View.GONE);
                                       if (bannerRetryCount < 5) {
                                           bannerAd.loadAd(UiConstants.adRequest);
                                           bannerRetryCount++;
                                       } else {
                                           bannerVisible = false;
                                       }
                                   }
                               }

        );

        // Each new layout gets the default margin shift once. A restored position also sets
        // fabPositioned, which is why this check must come after the stored-position check.
        if (!fabPositioned) {
            positionFab(false, -1, -1);
            fabPositioned = true;
        }

        // These shared views must exist before initAds attaches listeners and before
        // showExitDialog adds the player ad. Each onCreate replaces them with views built from
        // this activity.
        UiConstants.nativeAdPlaylists = AdUtils.createEmptyAd(this);
        UiConstants.nativeAdPlayer = AdUtils.createExitAd(this);

        UiConstants.nativeAdHome = AdUtils.createListAd(this);
        UiConstants.nativeAdSongs = AdUtils.createListAd(this);
        UiConstants.nativeAdFavorites = AdUtils.createGridAd(this);

        UiConstants.nativeAdPlayer.setVisibility(View.GONE);
        UiConstants.nativeAdPlayer.setVisibility(View.GONE);
        UiConstants.nativeAdHome.setVisibility(View.GONE);
        UiConstants.nativeAdSongs.setVisibility(View.GONE);
        UiConstants.nativeAdFavorites.setVisibility(View.GONE);

        initAds();

        // With the count at -1 and ads disabled, onResume shows no interstitial until other code
        // changes these values.
        UiConstants.playerExitCount = -1;
        UiConstants.adsEnabled = false;

    }

    @Override
    protected void onPause() {

        AdUtils.setKeyboardVisible(this, false);
        super.onPause();

        // The banner is hidden one second after pausing. onResume shows it again two seconds later
        // when bannerVisible is set.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                bannerAd.setVisibility(View.GONE);
            }
        }, 1000);
    }

    @Override
    protected void onResume() {

        super.onResume();
        // The interstitial is tried only when ads are enabled and playerExitCount is a multiple of
        // 5 (0, 5, 10). Java's % keeps the sign, so the initial -1 gives -1 and never matches. One
        // attempt clears adsEnabled whether or not the ad was shown.
        if (UiConstants.adsEnabled && UiConstants.playerExitCount % 5 == 0) {

            if (interstitialAd.isLoaded()) {

                interstitialAd.show();

            } else {

                interstitialAd.loadAd(UiConstants.adRequest);

            }

            UiConstants.adsEnabled = false;

        }

        // On the resume straight after onCreate the banner listener controls visibility, so only
        // the created flag is cleared.
        if (!created) {

            if (bannerVisible) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bannerAd.setVisibility(View.VISIBLE);
                    }
                }, 2000);
            }

        } else {

            created = false;

        }

    }

    @Override
    protected void onStart() {
        super.onStart();

        if (serviceIntent == null)
            serviceIntent = new Intent(getApplicationContext(), MusicServiceLocal.class);

        // Bound on every start, paired with the unbind in onStop, even when the service has not
        // connected yet.
        serviceBound = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_PLAYER_CHANGE_STATE_ALM");
        intentFilter.addAction("ACTION_NEXT_PREV_FROM_SERVICE_ALM");

        // Registered on every start and unregistered in onStop, so state broadcasts reach this
        // activity only while it is started.
        registerReceiver(playerReceiver, intentFilter);

        // Each start allows three fresh interstitial retries.
        interstitialFailCount = 0;

    }

    @Override
    protected void onStop() {
        super.onStop();

        // serviceBound is cleared before unbinding. musicService keeps its reference afterwards,
        // because onServiceDisconnected does not run on unbind.
        if (serviceBound) {
            serviceBound = false;
            unbindService(serviceConnection);
        }

        unregisterReceiver(playerReceiver);

    }

}
