/*
 * Swaps the shown child fragment and forwards redraw, reload and ad calls to whichever children
 * are found by their tags. Other code sets static flags through `requestDetail` and
 * `requestRefresh`, and `onStart` and `onResume` consume them. Because the flags are static, they
 * are shared by every instance and stay set until a start or resume clears them.
 */
package net.syvitro.player.tube.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.syvitro.player.tube.R;

/**
 * Holds either the preview (`PlaylistPreviewFragment`) or the detail fragment in
 * `R.id.fragment_playlist_container`. Which one is chosen depends on the static request flags.
 */
public class PlaylistFragment extends Fragment {

    private static boolean detailRequested = false;
    private static boolean refreshRequested = false;
    private int pageNo;

    public static void requestDetail(){
        detailRequested = true;
    }

    public static void requestRefresh(){
        refreshRequested = true;
    }

    /**
     * Use this factory so `onCreate` finds the `PAGE_NO` argument.
     */
    public static PlaylistFragment newInstance(int pageNo) {
        Bundle args = new Bundle();
        args.putInt("PAGE_NO", pageNo);
        PlaylistFragment fragment = new PlaylistFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageNo = getArguments().getInt("PAGE_NO");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_playlist, container, false);
    }

    /**
     * Redraws each child currently registered under its tag without reloading data; a missing
     * child is skipped.
     */
    public void reloadChildren(){
        FragmentManager fm = getFragmentManager();
        Fragment fragment = fm.findFragmentByTag("FRAG_PLAYLIST_PREVIEW");
        if(fragment != null && fragment instanceof PlaylistPreviewFragment){
            ((PlaylistPreviewFragment) fragment).refreshAdapter();
        }
        fragment = fm.findFragmentByTag("FRAG_PLAYLIST_DETAIL");
        if(fragment instanceof PlaylistDetailFragment){
            ((PlaylistDetailFragment) fragment).refresh();
        }
    }

    /**
     * Reloads ads in whichever children are present.
     */
    public void refreshChildAds(){
        FragmentManager fm = getFragmentManager();
        Fragment fragment = fm.findFragmentByTag("FRAG_PLAYLIST_PREVIEW");
        if(fragment != null && fragment instanceof PlaylistPreviewFragment){
            ((PlaylistPreviewFragment) fragment).refreshAds();
        }
        fragment = fm.findFragmentByTag("FRAG_PLAYLIST_DETAIL");
        if(fragment != null && fragment instanceof PlaylistDetailFragment){
            ((PlaylistDetailFragment) fragment).loadAds();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Without a pending detail request, the preview is added only if none is registered under
        // its tag, so repeated starts commit nothing.
        if(!detailRequested) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Fragment fragmentPlaylist = fragmentManager.findFragmentByTag("FRAG_PLAYLIST_PREVIEW");
            if (fragmentPlaylist == null) {
                fragmentTransaction.add(R.id.fragment_playlist_container, new PlaylistPreviewFragment(), "FRAG_PLAYLIST_PREVIEW");
                fragmentTransaction.commit();
            }
        }else{
            // Cleared at once so each request swaps the detail view in only once.
            detailRequested = false;
            FragmentManager fragmentManager = getFragmentManager();
            Fragment fragment = fragmentManager.findFragmentByTag("FRAG_PLAYLIST_DETAIL");
            // Reuses a detail fragment already registered under the tag.
            if(fragment == null){
                fragment = new PlaylistDetailFragment();
            }
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.fragment_playlist_container, fragment, "FRAG_PLAYLIST_DETAIL");
            // Putting the replace on the back stack lets the detail view's full back stack pop
            // undo it and bring back the earlier content.
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
            // Schedules a reload so a reused detail fragment shows the current tracks.
            if(fragment instanceof PlaylistDetailFragment){
                ((PlaylistDetailFragment) fragment).reloadLater();
            }
        }
        // A pending refresh is handled in both `onStart()` and `onResume()`. Whichever runs first
        // clears the flag, so the children are refreshed once per request.
        if(refreshRequested){
            refreshChildren();
            refreshRequested = false;
        }
    }

    /**
     * Unlike `reloadChildren`, this reloads data: the preview's playlists right away and the
     * detail view's tracks through a posted reload.
     */
    public void refreshChildren() {
        FragmentManager fm = getFragmentManager();
        Fragment fragment = fm.findFragmentByTag("FRAG_PLAYLIST_PREVIEW");
        if (fragment != null && fragment instanceof PlaylistPreviewFragment) {
            ((PlaylistPreviewFragment) fragment).reloadPlaylists();
        }
        fragment = fm.findFragmentByTag("FRAG_PLAYLIST_DETAIL");
        if (fragment != null && fragment instanceof PlaylistDetailFragment) {
            ((PlaylistDetailFragment) fragment).reloadLater();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(refreshRequested){
            refreshChildren();
            refreshRequested = false;
        }
    }
}
