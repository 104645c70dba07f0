/*
 * Hosts the artist screens inside R.id.fragment_artist_container. onStart adds an
 * ArtistPreviewFragment under the tag FRAG_ARTIST_PREVIEW, once, and ArtistPreviewFragment later
 * swaps in an ArtistDetailFragment tagged FRAG_ARTIST_DETAIL. reload, refreshPreview and
 * refreshDetail look those children up by tag and forward the call, skipping any that is absent.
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

public class ArtistPageFragment extends Fragment {

    /**
     * Copied from the PAGE_NO argument in onCreate.
     */
    private int pageNo;

    /**
     * onCreate reads PAGE_NO from the arguments without a null check, so instances must be built
     * here rather than with the bare constructor.
     */
    public static ArtistPageFragment newInstance(int pageNo) {
        Bundle bundle = new Bundle();
        bundle.putInt("PAGE_NO", pageNo);

        ArtistPageFragment fragment = new ArtistPageFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    public void refreshDetail() {
        FragmentManager fm = getFragmentManager();
        Fragment fragment = fm.findFragmentByTag("FRAG_ARTIST_DETAIL");
        // instanceof is false for null, so when no detail fragment exists nothing happens.
        if (fragment instanceof ArtistDetailFragment) {
            ((ArtistDetailFragment)fragment).refreshAdapter();
        }
    }

    public void refreshPreview() {
        FragmentManager fm = getFragmentManager();
        Fragment fragment = fm.findFragmentByTag("FRAG_ARTIST_PREVIEW");
        if (fragment != null) {
            if (fragment instanceof ArtistPreviewFragment) {
                ((ArtistPreviewFragment)fragment).refreshAdapter();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_artist, container, false);
    }

    /**
     * Each child's reload only posts its load, so both loads run after this method returns.
     */
    public void reload() {

        FragmentManager fm = getFragmentManager();
        Fragment fragment = fm.findFragmentByTag("FRAG_ARTIST_PREVIEW");
        if (fragment != null) {
            if (fragment instanceof ArtistPreviewFragment) {
                ((ArtistPreviewFragment)fragment).reload();
            }
        }

        fragment = fm.findFragmentByTag("FRAG_ARTIST_DETAIL");
        if (fragment != null) {
            if (fragment instanceof ArtistDetailFragment) {
                ((ArtistDetailFragment)fragment).reload();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageNo = this.getArguments().getInt("PAGE_NO");
    }

    @Override
    public void onStart() {
        super.onStart();

        /** Load the fragment **/
        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        Fragment fragment = fm.findFragmentByTag("FRAG_ARTIST_PREVIEW");

        // The preview is added only when none with its tag exists, so repeated calls to onStart() do
        // not stack duplicates.
        if (fragment == null) {
            fragment = new ArtistPreviewFragment();
            transaction.add(R.id.fragment_artist_container, fragment, "FRAG_ARTIST_PREVIEW");
            // commit is asynchronous, so the preview appears after onStart returns.
            transaction.commit();
        }
    }
}
