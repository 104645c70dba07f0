/*
 * Provides the two pages of the now-playing screen: the play queue at position 0 and the player at
 * position 1. A song or spinning state sent to the player before its fragment exists is buffered
 * in pendingSong and pendingFlag, then applied in getItem when the fragment is created. Calls that
 * name a position other than the target page are ignored. Queue updates made before the queue
 * fragment exists are dropped.
 */
package net.syvitro.player.tube.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

import net.syvitro.player.tube.fragments.NowPlayingFragment;
import net.syvitro.player.tube.fragments.PlayingPlaylistFragment;
import net.syvitro.player.tube.model.Song;

public class NowPlayingPagerAdapter extends FragmentPagerAdapter {

    private Context context;
    private NowPlayingFragment nowPlayingFragment;
    private PlayingPlaylistFragment queueFragment;
    private Song pendingSong;
    private boolean pendingFlag;
    /**
     * These are compile-time constants, which lets the switch in getItem use them as case labels.
     */
    private final int queuePosition = 0;
    private final int playerPosition = 1;

    public NowPlayingPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    // Creates the fragment for the page at this position
    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;

        switch (position) {
            case queuePosition:
                queueFragment = new PlayingPlaylistFragment();
                fragment = queueFragment;
                break;

            case playerPosition:
                nowPlayingFragment = new NowPlayingFragment();
                // The buffered flag is applied only together with a buffered song. pendingSong is
                // cleared after use, while pendingFlag keeps its last value.
                if (pendingSong != null) {
                    nowPlayingFragment.setSong(context, pendingSong);
                    pendingSong = null;
                    nowPlayingFragment.setSpinning(pendingFlag);
                }
                fragment = nowPlayingFragment;
        }

        return fragment;
    }

    /**
     * Songs passed before the queue fragment exists are not kept.
     */
    public void setQueue(List<Song> songs) {
        if (queueFragment != null)
            queueFragment.setItems(songs);
    }

    // Number of pages
    @Override
    public int getCount() {
        return 2;
    }

    public void setPlayerSong(int position, Song song) {
        if (position == playerPosition) {
            if (nowPlayingFragment != null)
                nowPlayingFragment.setSong(context, song);
            else
                pendingSong = song;
        }
    }

    /**
     * Like setPlayerSong, the state is held until the player fragment exists.
     */
    public void setPlayerFlag(int position, boolean playing) {
        if (position == playerPosition) {
            if (nowPlayingFragment != null)
                nowPlayingFragment.setSpinning(playing);
            else
                pendingFlag = playing;
        }
    }

    public void refreshPlayer(int position) {
        if (position == playerPosition && nowPlayingFragment != null)
            nowPlayingFragment.showAds();
    }

    public void refreshQueue(int position) {
        if (position == queuePosition && queueFragment != null)
            queueFragment.refresh();
    }
}
