/*
 * Supplies the five main tabs as fragments and keeps a reference to each one it creates, so later
 * refresh calls can reach it. Positions 0 to 4 map to songs, favorites, albums, artists and
 * playlists in getItem, refreshFlagged, refreshPage and refreshPageAds alike. refreshFlagged takes
 * an array of pending flags indexed by tab and clears each one it handles, while refreshPage and
 * refreshPageAds target a single tab. A tab whose fragment has not come from getItem has a null
 * field, and every refresh path skips it.
 */
package net.syvitro.player.tube.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import net.syvitro.player.tube.ads.UiConstants;
import net.syvitro.player.tube.fragments.AlbumHostFragment;
import net.syvitro.player.tube.fragments.ArtistPageFragment;
import net.syvitro.player.tube.fragments.FavoriteFragment;
import net.syvitro.player.tube.fragments.PlaylistFragment;
import net.syvitro.player.tube.fragments.SongFragment;

public class MainPagerAdapter extends FragmentPagerAdapter {

    /**
     * getPageTitle indexes UiConstants.tabTitles with positions below this count, so that array
     * needs at least this many entries.
     */
    private final int pageCount = 5;
    private Context context;
    private SongFragment songsFragment;
    private FavoriteFragment favoritesFragment;
    private AlbumHostFragment albumsFragment;
    private ArtistPageFragment artistsFragment;
    private PlaylistFragment playlistsFragment;

    public MainPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    // Creates the fragment for the tab at this position
    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls getItem only when its FragmentManager has no fragment for the
        // position yet, so the fields are set only then. A position outside 0 to 4 returns null.
        Fragment fragment = null;

        switch (position) {
            case 0:
                songsFragment = SongFragment.newInstance(position);
                fragment = songsFragment;
                break;

            case 1:
                favoritesFragment = FavoriteFragment.newInstance(position);
                fragment = favoritesFragment;
                break;

            case 2:
                albumsFragment = AlbumHostFragment.newInstance(position);
                fragment = albumsFragment;
                break;

            case 3:
                artistsFragment = ArtistPageFragment.newInstance(position);
                fragment = artistsFragment;
                break;

            case 4:
                playlistsFragment = PlaylistFragment.newInstance(position);
                fragment = playlistsFragment;
        }

        return fragment;
    }

    /**
     * A flag is cleared even when its fragment is null, so that refresh is dropped rather than
     * kept for later. Flags beyond index 4 match no case but are still cleared. With flags true,
     * false, false, true, false, only the songs and artists fragments reload.
     */
    public void refreshFlagged(boolean[] tabFlags) {
        for (int i = 0; i < tabFlags.length; i++) {
            if (tabFlags[i]) {
                switch (i) {
                    case 0:
                        if (songsFragment != null)
                            songsFragment.reapplyFilter();
                        break;

                    case 1:
                        if (favoritesFragment != null)
                            favoritesFragment.reload();
                        break;

                    case 2:
                        if (albumsFragment != null)
                            albumsFragment.reloadAll();
                        break;

                    case 3:
                        if (artistsFragment != null)
                            artistsFragment.reload();
                        break;

                    case 4:
                        if (playlistsFragment != null)
                            playlistsFragment.refreshChildren();
                }

                tabFlags[i] = false;
            }
        }
    }

    // Number of tabs
    @Override
    public int getCount() {
        return pageCount;
    }

    // Title of the tab at this position
    @Override
    public CharSequence getPageTitle(int position) {
        // The pager asks only for positions below getCount, and any higher index would run past
        // the array.
        return UiConstants.tabTitles[position];
    }

    public void refreshPage(int position) {
        switch (position) {
            case 0:
                if (songsFragment != null)
                    songsFragment.refreshAdapter();
                break;

            case 1:
                if (favoritesFragment != null)
                    FavoriteFragment.requestRefresh();
                break;

            case 2:
                if (albumsFragment != null)
                    albumsFragment.refreshAlbumDetail();
                break;

            case 3:
                if (artistsFragment != null)
                    artistsFragment.refreshDetail();
                break;

            case 4:
                if (playlistsFragment != null)
                    playlistsFragment.reloadChildren();
        }
    }

    /**
     * Same per-tab dispatch as refreshPage. A null fragment or an unknown position does nothing.
     */
    public void refreshPageAds(int position) {
        switch (position) {
            case 0:
                if (songsFragment != null)
                    songsFragment.loadAds();
                break;

            case 1:
                if (favoritesFragment != null)
                    favoritesFragment.refreshAds();
                break;

            case 2:
                if (albumsFragment != null)
                    albumsFragment.refreshAlbumPreview();
                break;

            case 3:
                if (artistsFragment != null)
                    artistsFragment.refreshPreview();
                break;

            case 4:
                if (playlistsFragment != null)
                    playlistsFragment.refreshChildAds();
        }
    }
}
