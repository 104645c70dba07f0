/*
 * Drives a now-playing screen that binds to MusicServiceLocal between onStart and onStop, shows
 * the service's song, play state, shuffle, repeat and position in its views, and sends button,
 * seek-bar and menu actions back to the service. Service state reaches the screen in three ways.
 * onServiceConnected does a one-time sync, stateReceiver handles broadcasts and routes them to
 * onPlayerStateChanged or updateSongInfo, and progressUpdater polls the position every 250 ms on
 * the main-thread handler. Playlist and favorites edits go straight to PlaylistDao and then ask
 * the list fragments to refresh. Banner and native ad views live in static UiConstants fields
 * shared with other screens, so this activity replaces their listeners and adjusts layout margins
 * when it builds its views.
 */
package net.syvitro.player.tube.activities;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.syvitro.player.tube.R;
import net.syvitro.player.tube.adapter.NowPlayingPagerAdapter;
import net.syvitro.player.tube.ads.AdUtils;
import net.syvitro.player.tube.ads.UiConstants;
import net.syvitro.player.tube.database.PlaylistDao;
import net.syvitro.player.tube.fragments.FavoriteFragment;
import net.syvitro.player.tube.fragments.PlayingPlaylistFragment;
import net.syvitro.player.tube.fragments.PlaylistFragment;
import net.syvitro.player.tube.fragments.StopTimerDialog;
import net.syvitro.player.tube.model.CoverArt;
import net.syvitro.player.tube.model.QueryParams;
import net.syvitro.player.tube.model.Song;
import net.syvitro.player.tube.service.MusicServiceLocal;
import net.syvitro.player.tube.service.PlayerState;
import net.syvitro.player.tube.service.RepeatMode;
import net.syvitro.player.tube.tasks.AppState;

/**
 * Now-playing screen. Almost every helper reads musicService, which is set only while the local
 * service is bound. Pager page 0 holds the queue (PlayingPlaylistFragment) and page 1 the player,
 * which is why the adapter calls below pass queuePageIndex or playerPageIndex.
 */
public class PlayerActivity extends AppCompatActivity
        implements PlayingPlaylistFragment.PlaylistListener {

    /**
     * Builds the overflow menu anchored to the "more" button. Ringtone, equalizer and favorite
     * actions all act on the service's current song, so this must only run while musicService is
     * bound.
     */
    private void showPlayerMenu(View v) {
        PopupMenu popup = new PopupMenu(PlayerActivity.this, v);

        popup.getMenuInflater().inflate(R.menu.menu_player,
                popup.getMenu());

        // Only this branch makes the second inflated item visible, and only when the current
        // source is not the playlist named "Favorites". The check uses equals on the constant, so
        // a null source name counts as "not Favorites".
        if (!"Favorites".equals(
                musicService.getSourceName())) {
            popup.getMenu().getItem(1).setVisible(true);
        }

        popup.setOnMenuItemClickListener(
                new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.mi_add_to_playlist:
                                showAddToPlaylistMenu(v);
                                return true;

                            case R.id.mi_ringtone:
                                setAsRingtone(musicService.getCurrentSong());
                                return true;

                            case R.id.mi_effect:
                                openEqualizer();
                                return true;

                            // Adds the song, then re-reads Favorites through updateFavoriteButton
                            // so the heart icon matches what was stored.
                            case R.id.mi_add_to_favorite:
                                addToFavorites();
                                updateFavoriteButton();
                                return true;

                            default:
                                return false;
                        }
                    }
                });

        // PopupMenu has no public way to force icons, so this reads its private mPopup helper by
        // reflection and turns on forced icons. Any failure, such as a missing field or a failed
        // cast, is swallowed and the menu still shows, just without forced icons.
        try {
            Field mPopup = popup.getClass().getDeclaredField("mPopup");

            mPopup.setAccessible(true);

            MenuPopupHelper menuPopupHelper = (MenuPopupHelper) mPopup.get(popup);

            menuPopupHelper.setForceShowIcon(true);
        } catch (Exception ignored) {}

        popup.show();
    }

    /**
     * Packs the current song's title, artist, path, source name and play flag into a QueryParams.
     * It stores that under key 2 of the shared AppState and then asks the adapter to redraw the
     * queue page, so the queue can mark the playing row. It dereferences the current song, so the
     * service must have one.
     */
    private void updatePlaylistState(NowPlayingPagerAdapter nowPlayingPagerAdapter, boolean playing) {
        Song currentSong = musicService.getCurrentSong();
        QueryParams params = QueryParams.obtain(currentSong.getTitle(),
                currentSong.getArtist(), currentSong.getPath(), musicService.getSourceName(), playing);

        // Overwrites whatever was stored under key 2 on every call, so only the latest song and
        // state are kept.
        AppState.getInstance().put(2, params);

        nowPlayingPagerAdapter.refreshQueue(queuePageIndex);
    }

    /**
     * Maps each service PlayerState to the play/pause icon, the player page's playing flag and the
     * queue's highlight. playbackControllable is cleared only in PREPARING and set again in
     * STARTED or ERROR; while it is false the play button and seek-bar drag do nothing.
     */
    private void onPlayerStateChanged(PlayerState playerState) {
        NowPlayingPagerAdapter nowPlayingPagerAdapter = (NowPlayingPagerAdapter)
                viewPager.getAdapter();

        switch (playerState) {
            case IDLE:
            case INITIALIZED:
                playButton.setImageResource(R.drawable.ic_play_max);
                nowPlayingPagerAdapter.setPlayerFlag(playerPageIndex, false);
                updatePlaylistState(nowPlayingPagerAdapter, false);
                break;

            case PREPARING:
                // PREPARING changes neither the icon nor the queue; it only blocks input and shows
                // the spinner until STARTED or ERROR arrives.
                playbackControllable = false;
                loadingIndicator.setVisibility(View.VISIBLE);
                break;

            case STARTED:
                playbackControllable = true;
                loadingIndicator.setVisibility(View.GONE);
                playButton.setImageResource(R.drawable.ic_pause_max);
                nowPlayingPagerAdapter.setPlayerFlag(playerPageIndex, true);
                updatePlaylistState(nowPlayingPagerAdapter, true);
                break;

            case PAUSED:
                playButton.setImageResource(R.drawable.ic_play_max);
                nowPlayingPagerAdapter.setPlayerFlag(playerPageIndex, false);
                updatePlaylistState(nowPlayingPagerAdapter, false);
                break;

            case STOPPED:
            // STOPPED and COMPLETED also reload the title, artist and duration, because the
            // service may have moved to another song by then.
            case COMPLETED:
                playButton.setImageResource(R.drawable.ic_play_max);
                nowPlayingPagerAdapter.setPlayerFlag(playerPageIndex, false);
                updatePlaylistState(nowPlayingPagerAdapter, false);
                updateSongInfo();
                break;

            case RELEASE:
                playButton.setImageResource(R.drawable.ic_play_max);
                nowPlayingPagerAdapter.setPlayerFlag(playerPageIndex, false);
                updatePlaylistState(nowPlayingPagerAdapter, false);
                break;

            case ERROR:
                // On ERROR the service player is cleared first, then the spinner is hidden and
                // controls unlocked, so the user can pick another song instead of staying stuck in
                // the loading state.
                musicService.clearPlayer();
                playbackControllable = true;
                loadingIndicator.setVisibility(View.GONE);
                playButton.setImageResource(R.drawable.ic_play_max);
                nowPlayingPagerAdapter.setPlayerFlag(playerPageIndex, false);
                updatePlaylistState(nowPlayingPagerAdapter, false);
                break;
        }
    }

    /**
     * Lists every playlist except Favorites as a popup item titled with its key. Picking one
     * appends the current song to that playlist by name.
     */
    private void showAddToPlaylistMenu(final View v) {
        PopupMenu popup = new PopupMenu(PlayerActivity.this, v);

        Menu menu = popup.getMenu();

        List<CoverArt> topPlaylists = PlaylistDao.getInstance(this)
                .getPlaylistsExceptFavorites();

        // With no user playlists, only a centered toast is shown and no popup opens.
        if (topPlaylists.size() == 0) {
            Toast toast = Toast.makeText(this, R.string.msg_no_playlist, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            for (int i = 0; i < topPlaylists.size(); i++) {
                menu.add(topPlaylists.get(i).getKey());
            }

            popup.show();

            // The listener is attached after show(), but still before the user can tap an item.
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    // The item title is the playlist key added above, so it doubles as the
                    // playlist name for addTracks. Two playlists with the same key would both map
                    // to that one name.
                    String playlistName = item.getTitle().toString();

                    List<Song> songs = new ArrayList<>();

                    songs.add(musicService.getCurrentSong());

                    PlaylistDao.getInstance(PlayerActivity.this).addTracks(songs, playlistName);

                    Toast toast = Toast.makeText(PlayerActivity.this,
                            R.string.msg_added_song_to_playlist,
                            Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    PlaylistFragment.requestRefresh();

                    return true;
                }
            });
        }
    }

    /**
     * With first true, only the icon is synced to the service's shuffle flag (used on connect).
     * With first false, the flag is flipped and the icon follows. When the service is unbound
     * nothing happens, and the icon keeps its previous state.
     */
    private void updateShuffleButton(boolean first) {
        if (musicService != null) {
            boolean isShuffle = musicService.isShuffle();

            if (first) {
                if (isShuffle) {
                    shuffleButton.setImageResource(R.drawable.ic_shuffter_sel);
                } else {
                    shuffleButton.setImageResource(R.drawable.ic_no_shuffter);
                }
            } else {
                if (isShuffle) {
                    musicService.setShuffle(false);
                    shuffleButton.setImageResource(R.drawable.ic_no_shuffter);
                } else {
                    musicService.setShuffle(true);
                    shuffleButton.setImageResource(R.drawable.ic_shuffter_sel);
                }
            }
        }
    }

    /**
     * Loads the whole Favorites list on each call and scans it linearly. A song counts as a
     * favorite only if title, artist and path all match exactly; a null song is never a favorite.
     */
    private boolean isFavorite(Song currentSong) {
        if (currentSong != null) {
            List<Song> favoriteSongs = PlaylistDao.getInstance(this)
                    .getTracks("Favorites");

            for (int i = 0; i < favoriteSongs.size(); i++) {
                Song favoriteSong = favoriteSongs.get(i);

                if (currentSong.getTitle().equals(favoriteSong.getTitle()) &&
                        currentSong.getArtist().equals(favoriteSong.getArtist()) &&
                        currentSong.getPath().equals(favoriteSong.getPath())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Deletes from Favorites by title alone, then shows a toast and asks FavoriteFragment to
     * reload.
     */
    private void removeFromFavorites(Song currentSong) {
        PlaylistDao.getInstance(this).deleteTrack(currentSong.getTitle(), "Favorites");

        Toast toast = Toast.makeText(this, R.string.msg_removed_song_to_favorite,
                Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();

        FavoriteFragment.requestRefresh();
    }

    /**
     * With first true, only the icon is synced to the service mode. With first false, the mode
     * advances one step in the cycle NONE → ALL → CURRENT → NONE, e.g. a tap while on REPEAT_ALL
     * stores REPEAT_CURRENT and shows the repeat-one icon.
     */
    private void updateRepeatButton(boolean first) {
        if (musicService != null) {
            RepeatMode mode = musicService.getRepeatMode();

            // A service with no mode yet is given REPEAT_NONE, so the branches below always match
            // one case.
            if (mode == null) {
                mode = RepeatMode.REPEAT_NONE;
                musicService.setRepeatMode(mode);
            }

            if (first) {
                if (mode == RepeatMode.REPEAT_NONE) {
                    repeatButton.setImageResource(R.drawable.ic_no_repeat);
                } else if (mode == RepeatMode.REPEAT_ALL) {
                    repeatButton.setImageResource(R.drawable.ic_repeat_all);
                } else if (mode == RepeatMode.REPEAT_CURRENT) {
                    repeatButton.setImageResource(R.drawable.ic_repeat_one);
                }
            } else {
                if (mode == RepeatMode.REPEAT_NONE) {
                    musicService.setRepeatMode(RepeatMode.REPEAT_ALL);
                    repeatButton.setImageResource(R.drawable.ic_repeat_all);
                } else if (mode == RepeatMode.REPEAT_ALL) {
                    musicService.setRepeatMode(RepeatMode.REPEAT_CURRENT);
                    repeatButton.setImageResource(R.drawable.ic_repeat_one);
                } else if (mode == RepeatMode.REPEAT_CURRENT) {
                    musicService.setRepeatMode(RepeatMode.REPEAT_NONE);
                    repeatButton.setImageResource(R.drawable.ic_no_repeat);
                }
            }
        }
    }

    /**
     * Writes a MediaStore audio row for the song's file, flagged as ringtone and music, and makes
     * the new row's URI the default ringtone. Any exception from building the values, the resolver
     * or RingtoneManager ends in the failure toast instead of a crash.
     */
    private void setAsRingtone(Song currentSong) {
        try {
            ContentValues values = new ContentValues();

            values.put(MediaStore.MediaColumns.DATA, currentSong.getPath());
            values.put(MediaStore.MediaColumns.TITLE, currentSong.getTitle());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
            values.put(MediaStore.Audio.Media.ARTIST, currentSong.getArtist());
            values.put(MediaStore.Audio.Media.DURATION, currentSong.getDuration());

            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
            values.put(MediaStore.Audio.Media.IS_ALARM, false);
            values.put(MediaStore.Audio.Media.IS_MUSIC, true);

            Uri uri = MediaStore.Audio.Media.getContentUriForPath(currentSong.getPath());

            // Any existing row for the same file path is removed first, so the insert below
            // creates one fresh row carrying the ringtone flags rather than adding a second row
            // for the file.
            getContentResolver().delete(uri,
                    MediaStore.MediaColumns.DATA + "=?",
                    new String[]{currentSong.getPath()});

            Uri newUri = this.getContentResolver().insert(uri, values);

            // If insert returned null, that null is what gets passed as the default ringtone.
            RingtoneManager.setActualDefaultRingtoneUri(PlayerActivity.this,
                    RingtoneManager.TYPE_RINGTONE, newUri);

            Toast toast = Toast.makeText(this,
                    "[" + currentSong.getTitle() + "] " + getString(R.string.msg_set_as_ringtone_ok),
                    Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } catch (Exception ignored) {
            Toast toast = Toast.makeText(this,
                    R.string.msg_set_as_ringtone_failed,
                    Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Pushes the service's current playlist into the pager adapter; before the service connects,
     * or after it disconnects, this is a no-op.
     */
    private void refreshPlaylistAdapter() {
        NowPlayingPagerAdapter nowPlayingPagerAdapter =
                (NowPlayingPagerAdapter) viewPager.getAdapter();

        if (musicService != null) {
            nowPlayingPagerAdapter.setQueue(musicService.getPlaylist());
        }
    }

    /**
     * Needs a bound service, since it reads the current song directly. The icon reflects whether
     * that song is in Favorites right now.
     */
    private void updateFavoriteButton() {
        Song song = musicService.getCurrentSong();

        if (isFavorite(song)) {
            favoriteButton.setImageResource(R.drawable.ic_favorite_2_active);
        } else {
            favoriteButton.setImageResource(R.drawable.ic_favorite_2);
        }
    }

    /**
     * Refreshes everything that depends on the current song: texts, duration, the player page's
     * song, the heart icon and the queue highlight. Called on connect, on song changes and on
     * STOPPED/COMPLETED; it does nothing while unbound.
     */
    private void updateSongInfo() {
        if (musicService != null) {
            Song song = musicService.getCurrentSong();

            titleView.setText(song.getTitle());
            artistView.setText(song.getArtist());

            // The position text is reset to the default string; progressUpdater replaces it on its
            // next run once the position reaches 1000.
            positionView.setText(R.string.default_position);
            try {
                // Song duration is stored as a string. Anything that does not parse, including
                // null, gives 0, e.g. "215000" → 215000 but "3:35" → 0. songDuration is then
                // reused by progressUpdater and the drag preview.
                songDuration = Integer.parseInt(song.getDuration());
            } catch (Exception e) {
                songDuration = 0;
            }
            durationView.setText(AdUtils.formatDuration(songDuration));

            NowPlayingPagerAdapter nowPlayingPagerAdapter =
                    (NowPlayingPagerAdapter) viewPager.getAdapter();
            nowPlayingPagerAdapter.setPlayerSong(playerPageIndex, song);

            updateFavoriteButton();

            // Uses isPlaying() rather than a broadcast state, so the queue highlight is right even
            // before the next state broadcast arrives.
            updatePlaylistState(nowPlayingPagerAdapter, musicService.isPlaying());

            nowPlayingPagerAdapter.refreshPlayer(playerPageIndex);
        }
    }

    /**
     * Posts one run of progressUpdater after 250 ms; the runnable then reposts itself for as long
     * as the service stays bound.
     */
    private void startProgressUpdates() {
        handler.postDelayed(progressUpdater, 250);
    }

    /**
     * Marks the whole track as buffered (100 on the seek bar's 0–100 scale), which
     * onProgressChanged compares drag positions against.
     */
    private void setBufferComplete() {
        seekBar.setSecondaryProgress(100);
    }

    /**
     * Creates the Favorites playlist on first use, then appends the current song. No check for an
     * existing copy is made here; callers use isFavorite first when they toggle.
     */
    private void addToFavorites() {
        if (PlaylistDao.getInstance(this).getPlaylist("Favorites") == null) {
            PlaylistDao.getInstance(this).createPlaylist("Favorites");
        }

        List<Song> songs = new ArrayList<>();

        songs.add(musicService.getCurrentSong());

        PlaylistDao.getInstance(this).addTracks(songs, "Favorites");

        Toast toast = Toast.makeText(this, R.string.msg_added_song_to_favorite, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();

        FavoriteFragment.requestRefresh();
    }

    /**
     * Opens the system audio-effect panel bound to the service's audio session. When nothing on
     * the device handles that intent, the resulting exception becomes a "not supported" toast.
     */
    private void openEqualizer() {
        try {
            Intent effects = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);

            effects.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, musicService.getAudioSessionId());

            // Request code 3 has no branch in onActivityResult, so whatever the panel returns is
            // ignored.
            startActivityForResult(effects, 3);
        } catch (Exception ex) {
            Toast.makeText(this, R.string.msg_no_support_sound_effect, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called by the queue fragment when a row is tapped. It switches and starts the song in the
     * service, then resets the seek bar to 0 on a 0–100 scale before reloading song info and
     * restarting progress polling.
     */
    @Override
    public void onSongSelected(Song song) {
        musicService.setCurrentSong(song);
        musicService.playCurrent();

        seekBar.setProgress(0);
        seekBar.setMax(100);

        updateSongInfo();

        startProgressUpdates();

        setBufferComplete();
    }

    /**
     * Attaches listeners to the two shared native ad views. When either loads, it becomes visible,
     * its loaded flag is set and the queue reloads; on failure it is hidden and its flag cleared.
     */
    public void setupAds() {

        UiConstants.nativeAdAlbums.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                UiConstants.nativeAdAlbums.setVisibility(View.VISIBLE);
                UiConstants.nativeAdAlbumsLoaded = true;

                // Reloads the queue fragment so the newly loaded ad can appear in its list.
                refreshSongList();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                UiConstants.nativeAdAlbums.setVisibility(View.GONE);
                UiConstants.nativeAdAlbumsLoaded = false;
            }
        });

        UiConstants.nativeAdArtists.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                UiConstants.nativeAdArtists.setVisibility(View.VISIBLE);
                UiConstants.nativeAdArtistsLoaded = true;

                refreshSongList();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                UiConstants.nativeAdArtists.setVisibility(View.GONE);

                UiConstants.nativeAdArtistsLoaded = false;
            }
        });
    }

    /**
     * Finds the queue page's fragment by the tag built from the pager id and the queue index. If
     * no fragment has that tag yet, nothing is reloaded; if one does, it must be a
     * PlayingPlaylistFragment for the cast to work.
     */
    public void refreshSongList() {
        Fragment fragment = getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + viewPager.getId() + ":" + queuePageIndex);

        if (fragment != null) {
            ((PlayingPlaylistFragment) fragment).loadItems();
        }
    }

    /**
     * Only request code 2, the wallpaper chooser started by bgButton, is handled. The returned
     * resource id is applied to the background but not written to the wallpaper preferences read
     * at startup.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 2) {
            if (data != null) {
                // A result with no SELECTED_WALLPAPER extra falls back to bg1.
                int backgroundResId = data.getIntExtra("SELECTED_WALLPAPER", R.drawable.bg1);

                backgroundLayout.setBackgroundResource(backgroundResId);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Kept identical to the home button: both bump playerExitCount and enable ads before
        // finishing.
        UiConstants.playerExitCount = UiConstants.playerExitCount + 1;
        UiConstants.adsEnabled = true;

        finish();
    }

    /**
     * Length of the current song as parsed in updateSongInfo, 0 when unparsable; the position
     * percentages and drag preview are computed against it.
     */
    private int songDuration;
    /**
     * How many times the banner has been re-requested after failing; reset in
     * initLayoutAndListeners and capped at 5 by onAdFailedToLoad.
     */
    private int adLoadRetries;

    private RelativeLayout controlLayout;
    private ViewGroup adsContainer;

    private RelativeLayout backgroundLayout;
    private ImageView playlistIndicator;
    private ImageView playerIndicator;
    private ViewPager viewPager;
    private TextView titleView;
    private TextView artistView;
    private TextView positionView;
    private TextView durationView;
    private ImageButton playButton;
    private ProgressBar loadingIndicator;

    private ImageButton shuffleButton;
    private ImageButton repeatButton;
    private ImageButton favoriteButton;
    private ImageButton addToPlaylistButton;

    private SeekBar seekBar;

    /**
     * Finds every view, applies the saved wallpaper, and wires the banner, native ads, pager, seek
     * bar and all buttons. Most button handlers call musicService directly, so they assume the
     * service is connected by the time they are tapped.
     */
    private void initLayoutAndListeners() {

        controlLayout = (RelativeLayout) findViewById(R.id.rl_control_music);
        adsContainer = (ViewGroup) findViewById(R.id.ll_ads_container_empty_7);

        // The retry budget starts over each time the layout is built.
        adLoadRetries = 0;

        AdUtils.attachBannerAd(adsContainer);

        final RelativeLayout.LayoutParams controlLayoutParams =
                (RelativeLayout.LayoutParams) controlLayout.getLayoutParams();
        // Controls start flush with the bottom; the 65 dp gap for the banner is added only once a
        // banner is known to be loaded.
        controlLayoutParams.setMargins(0, 0, 0, 0);

        // bannerLoaded is static, so a banner loaded on an earlier screen makes the container
        // hidden at first. After 400 ms the container is shown again and the controls are lifted
        // 65 dp above it.
        if (UiConstants.bannerLoaded) {
            adsContainer.setVisibility(View.GONE);

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    controlLayoutParams.setMargins(0, 0, 0, AdUtils.dpToPx(65, PlayerActivity.this));

                    adsContainer.setVisibility(View.VISIBLE);
                }
            }, 400);
        }

        UiConstants.bannerAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                RelativeLayout.LayoutParams contentLayoutParams =
                        (RelativeLayout.LayoutParams) controlLayout.getLayoutParams();
                // The margin is added only on the first successful load; later loads find
                // bannerLoaded already true and leave the layout alone.
                if (!UiConstants.bannerLoaded) {
                    contentLayoutParams.setMargins(0, 0, 0, AdUtils.dpToPx(65, PlayerActivity.this));
                }

                UiConstants.bannerLoaded = true;
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);

                // Retries the shared ad request at most five times (adLoadRetries 0 to 4). The
                // sixth failure hides the banner, drops the margin and clears bannerLoaded so
                // other screens see it as not loaded.
                if (adLoadRetries < 5) {
                    UiConstants.bannerAd.loadAd(UiConstants.adRequest);
                    adLoadRetries++;
                } else {
                    UiConstants.bannerAd.setVisibility(View.GONE);

                    RelativeLayout.LayoutParams contentLayoutParams =
                            (RelativeLayout.LayoutParams) controlLayout.getLayoutParams();
                    contentLayoutParams.setMargins(0, 0, 0, 0);

                    UiConstants.bannerLoaded = false;
                }
            }
        });

        // Fresh native ad views replace whatever the shared UiConstants fields held, and both stay
        // hidden until their own listeners report a load.
        UiConstants.nativeAdAlbums = AdUtils.createPlaylistAd(this);
        UiConstants.nativeAdArtists = AdUtils.createPlaylistAd(this);

        UiConstants.nativeAdAlbums.setVisibility(View.GONE);
        UiConstants.nativeAdArtists.setVisibility(View.GONE);

        setupAds();

        backgroundLayout = (RelativeLayout) findViewById(R.id.rl_app_bg);

        SharedPreferences mPreferences = getSharedPreferences("net.syvitro.player.tube.WALLPAPER_PREF",
                Context.MODE_PRIVATE);
        // The preference value is used directly as a drawable resource id, with bg1 when nothing
        // is saved.
        int bgResource = mPreferences.getInt("WALLPAPER_INDEX", R.drawable.bg1);
        backgroundLayout.setBackgroundResource(bgResource);

        playlistIndicator = (ImageView) findViewById(R.id.iv_playlist_indicator);
        playerIndicator = (ImageView) findViewById(R.id.iv_player_indicator);
        // The pager opens on the player page, and setCurrentItem runs before the page listener is
        // added, so the dots are set here instead of by onPageSelected.
        playerIndicator.setImageResource(R.drawable.dot_orange);

        viewPager = (ViewPager) findViewById(R.id.vp_playlist);
        titleView = (TextView) findViewById(R.id.tv_song_title);
        // Selection is what lets a TextView scroll its text when the layout uses marquee
        // ellipsizing.
        titleView.setSelected(true);
        artistView = (TextView) findViewById(R.id.tv_song_artist);
        artistView.setSelected(true);
        positionView = (TextView) findViewById(R.id.tv_position);
        durationView = (TextView) findViewById(R.id.tv_duration);

        NowPlayingPagerAdapter nowPlayingPagerAdapter = new NowPlayingPagerAdapter(getSupportFragmentManager(), this);

        viewPager.setAdapter(nowPlayingPagerAdapter);

        viewPager.setCurrentItem(playerPageIndex);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageScrollStateChanged(int state) {
            }

            public void onPageSelected(int position) {
                // queuePageIndex (0) is the queue page. Every page change also reloads the queue
                // from the service.
                if (position == queuePageIndex) {
                    playlistIndicator.setImageResource(R.drawable.dot_orange);
                    playerIndicator.setImageResource(R.drawable.dot_white);
                } else {
                    playerIndicator.setImageResource(R.drawable.dot_orange);
                    playlistIndicator.setImageResource(R.drawable.dot_white);
                }

                refreshPlaylistAdapter();
            }
        });

        ImageButton homeButton = (ImageButton) findViewById(R.id.ib_home);
        ImageButton bgButton = (ImageButton) findViewById(R.id.ib_bg);
        ImageButton timerButton = (ImageButton) findViewById(R.id.ib_timer);
        ImageButton moreButton = (ImageButton) findViewById(R.id.ib_more);
        playButton = (ImageButton) findViewById(R.id.ib_play);
        loadingIndicator = (ProgressBar) findViewById(R.id.ib_progress);
        Drawable drawable = loadingIndicator.getIndeterminateDrawable();
        // Tints the spinner's indeterminate drawable white with MULTIPLY so it shows over the
        // background.
        drawable.setColorFilter(ContextCompat.getColor(PlayerActivity.this, R.color.white), PorterDuff.Mode.MULTIPLY);
        ImageButton prevButton = (ImageButton) findViewById(R.id.ib_prev);
        ImageButton nextButton = (ImageButton) findViewById(R.id.ib_next);

        shuffleButton = (ImageButton) findViewById(R.id.ib_shuffle);
        repeatButton = (ImageButton) findViewById(R.id.ib_repeat);
        favoriteButton = (ImageButton) findViewById(R.id.ib_favorite);
        addToPlaylistButton = (ImageButton) findViewById(R.id.ib_add_to_playlist);

        seekBar = (SeekBar) findViewById(R.id.sb_progress);
        seekBar.getThumb().setColorFilter(
                ContextCompat.getColor(PlayerActivity.this, R.color.colorToolbar),
                PorterDuff.Mode.SRC_IN);

        // Listener
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update the position text; progress set by progressUpdater is
                // ignored here.
                if (fromUser) {
                    int secondaryProgress = seekBar.getSecondaryProgress();
                    if (progress < secondaryProgress) {
                        seekBar.setProgress(progress);
                    }

                    // Previews the time at the drag point from the stored duration, e.g.
                    // songDuration 240000 at progress 50 gives 240000 * 50 / 100 = 120000 for
                    // formatting.
                    positionView.setText(AdUtils.formatDuration(songDuration * progress / 100));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops polling while the thumb is held, so progressUpdater does not pull it back
                // under the user's finger.
                handler.removeCallbacks(progressUpdater);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                handler.removeCallbacks(progressUpdater);

                // While a song is preparing, the drag is not applied and polling is not restarted
                // here; it resumes on the next startProgressUpdates call.
                if (playbackControllable) {
                    // The service's own duration is used for the seek target, not the parsed
                    // songDuration used for display.
                    int songDuration = musicService.getDuration();
                    int progress = seekBar.getProgress();
                    int seekTo = AdUtils.percentOfMillis(progress, songDuration);

                    musicService.seek(seekTo);

                    startProgressUpdates();
                }
            }
        });

        // Buttons
        homeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                v.startAnimation(UiConstants.fadeAnimation);

                UiConstants.playerExitCount = UiConstants.playerExitCount + 1;
                UiConstants.adsEnabled = true;

                finish();
            }
        });

        bgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(UiConstants.fadeAnimation);

                Intent intent = new Intent(PlayerActivity.this,
                        BgChooserActivity.class);

                startActivityForResult(intent, 2);
            }
        });

        timerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(UiConstants.fadeAnimation);

                StopTimerDialog stopTimerDialog = new StopTimerDialog();

                // Bridges the dialog to the service's sleep timer, so the end time is read from
                // and written straight to the service.
                stopTimerDialog.setListener(
                        new StopTimerDialog.StopTimerListener() {
                            public long getEndTime() {
                                return musicService.getSleepTimer();
                            }

                            public void setEndTime(long endTime) {
                                musicService.setSleepTimer(endTime);
                            }
                        }
                );

                // Shown through the framework fragment manager, not the support one that hosts the
                // pager pages.
                stopTimerDialog.show(getFragmentManager(), "Timer Dialog");
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(UiConstants.fadeAnimation);

                showPlayerMenu(v);
            }
        });

        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(UiConstants.fadeAnimation);

                Song currentSong = musicService.getCurrentSong();

                // Toggles membership using the same title, artist and path match as isFavorite,
                // and sets the icon directly instead of reloading Favorites.
                if (isFavorite(currentSong)) {
                    removeFromFavorites(currentSong);

                    favoriteButton.setImageResource(R.drawable.ic_favorite_2);
                } else {
                    addToFavorites();

                    favoriteButton.setImageResource(R.drawable.ic_favorite_2_active);
                }
            }
        });

        addToPlaylistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(UiConstants.fadeAnimation);

                showAddToPlaylistMenu(v);
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(UiConstants.fadeAnimation);

                // Ignored while a song is preparing; otherwise it flips between pause and play
                // based on the service's current state.
                if (playbackControllable) {
                    if (musicService.isPlaying()) {
                        musicService.pause();
                    } else {
                        musicService.play();
                    }
                }
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(UiConstants.fadeAnimation);

                NowPlayingPagerAdapter nowPlayingPagerAdapter =
                        (NowPlayingPagerAdapter) viewPager.getAdapter();
                // The player page's playing flag is cleared at once. It is set again only when a
                // STARTED broadcast reaches onPlayerStateChanged.
                nowPlayingPagerAdapter.setPlayerFlag(playerPageIndex, false);

                musicService.playPrevious();
                updateSongInfo();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(UiConstants.fadeAnimation);

                NowPlayingPagerAdapter nowPlayingPagerAdapter =
                        (NowPlayingPagerAdapter) viewPager.getAdapter();
                nowPlayingPagerAdapter.setPlayerFlag(playerPageIndex, false);

                musicService.playNext();
                updateSongInfo();
            }
        });

        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(UiConstants.fadeAnimation);

                // Passing false makes updateShuffleButton flip the service flag rather than just
                // sync the icon.
                updateShuffleButton(false);
            }
        });

        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(UiConstants.fadeAnimation);

                // Passing false advances the repeat mode one step instead of just syncing the
                // icon.
                updateRepeatButton(false);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState keeps the activity from restoring saved
        // fragments, so the pager always builds fresh pages.
        super.onCreate(null);

        setContentView(R.layout.activity_player);

        initLayoutAndListeners();
    }

    /**
     * Set only in onServiceConnected and cleared in onServiceDisconnected; helpers that check it
     * become no-ops while it is null.
     */
    private MusicServiceLocal musicService;
    private Intent serviceIntent;
    /**
     * Pager indexes of the queue page and the player page.
     */
    private final int queuePageIndex = 0;
    private final int playerPageIndex = 1;
    private Handler handler = new Handler();
    /**
     * True from a successful bindService until onStop unbinds or the service disconnects;
     * progressUpdater stops reposting itself once it is false.
     */
    private boolean serviceBound = false;
    /**
     * False only while the service is preparing a song; it gates the play button and seek-bar
     * drag.
     */
    private boolean playbackControllable = true;
    /**
     * On connect the screen is synced in order: queue, heart, repeat and shuffle icons, song info,
     * then the current player state. Only after that is polling restarted and buffering marked
     * complete.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MusicServiceLocal.LocalBinder binder = (MusicServiceLocal.LocalBinder) service;
            musicService = binder.getService();

            refreshPlaylistAdapter();
            updateFavoriteButton();

            updateRepeatButton(true);
            updateShuffleButton(true);

            // Set again here because the connection can also be delivered after an earlier
            // disconnect.
            serviceBound = true;

            updateSongInfo();

            // The state is read once now because broadcasts sent before this connection were
            // ignored by stateReceiver.
            PlayerState playerState = musicService.getPlayerState();

            onPlayerStateChanged(playerState);

            startProgressUpdates();

            setBufferComplete();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect, polling stops at its next run and stateReceiver ignores
            // broadcasts until the service reconnects.
            serviceBound = false;
            musicService = null;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();

        // The intent is built once and reused for every later bind.
        if (serviceIntent == null) {
            serviceIntent = new Intent(getApplicationContext(), MusicServiceLocal.class);
        }

        // BIND_AUTO_CREATE starts the service if it is not running. Each bind here is paired with
        // the unbind in onStop, even when the service has not connected yet.
        serviceBound = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        // Listens only while started; onStop unregisters the same receiver, so each registration
        // is paired with one unregistration.
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("ACTION_PLAYER_CHANGE_STATE_ALM");
        intentFilter.addAction("ACTION_NEXT_PREV_FROM_SERVICE_ALM");

        registerReceiver(stateReceiver, intentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Polling is cancelled before unbinding so no pending run touches the service after this
        // point.
        handler.removeCallbacks(progressUpdater);

        if (serviceBound) {
            serviceBound = false;

            unbindService(serviceConnection);
        }

        unregisterReceiver(stateReceiver);
    }

    /**
     * Runs on the main-thread handler every 250 ms while bound. It updates the position text and
     * the seek bar from the service's current position, then reposts itself.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (serviceBound && musicService != null) {
                int currentPosition = musicService.getCurrentPosition();

                // Positions under 1000 show the default position string instead of a formatted
                // value.
                if (currentPosition < 1000) {
                    positionView.setText(R.string.default_position);
                } else {
                    positionView.setText(AdUtils.formatDuration(currentPosition));
                }

                // AdUtils.percentOf maps the position against the parsed duration onto the seek
                // bar scale set by setMax(100).
                int percentOf = AdUtils.percentOf(currentPosition, songDuration);
                seekBar.setProgress(percentOf);

                // No repost happens once the service is unbound, which ends the polling chain
                // until startProgressUpdates is called again.
                handler.postDelayed(this, 250);
            }
        }
    };

    /**
     * Broadcasts that arrive before the service connects are dropped; onServiceConnected reads the
     * current state itself to cover them.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (musicService == null) {
                return;
            }

            if ("ACTION_PLAYER_CHANGE_STATE_ALM".equals(intent.getAction())) {
                Serializable stateExtra = intent.getSerializableExtra("PLAYER_STATE_ALM");

                // A missing extra, or one that is not a PlayerState, is ignored.
                if (stateExtra instanceof PlayerState) {
                    onPlayerStateChanged((PlayerState) stateExtra);
                }
            }

            // A next or previous triggered from the service, outside this screen, changes the
            // current song, so song info is reloaded.
            if ("ACTION_NEXT_PREV_FROM_SERVICE_ALM".equals(intent.getAction())) {
                updateSongInfo();
            }
        }
    };
}
