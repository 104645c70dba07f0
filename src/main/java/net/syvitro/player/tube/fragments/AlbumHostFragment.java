/*
 * Hosts the album tab. On start it puts the album grid into fragment_album_container, where the
 * grid later swaps in the detail screen. Both children are found by their tags, FRAG_ALBUM_PREVIEW
 * and FRAG_ALBUM_DETAIL, through the host's fragment manager, so the refresh and reload methods do
 * nothing for a child that is not present.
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

public class AlbumHostFragment extends Fragment {
	/**
	 * Read from the arguments set by newInstance; onCreate requires those arguments, so the
	 * fragment must be made through newInstance.
	 */
	private int pageNo;
	public static AlbumHostFragment newInstance(int pageNo){
		Bundle bundle = new Bundle();
		bundle.putInt("PAGE_NO", pageNo);
		AlbumHostFragment frag = new AlbumHostFragment();
		frag.setArguments(bundle);
		return frag;
	}
	/**
	 * Only redraws the detail list from its current data; reloadAll queries the library again.
	 */
	public void refreshAlbumDetail() {
		FragmentManager fragmentManager = getFragmentManager();
		Fragment frag = fragmentManager.findFragmentByTag("FRAG_ALBUM_DETAIL");
		if(frag instanceof AlbumDetailFragment){
			((AlbumDetailFragment)frag).refreshList();
		}
	}

	public void refreshAlbumPreview() {
		FragmentManager fragmentManager = getFragmentManager();
		Fragment frag = fragmentManager.findFragmentByTag("FRAG_ALBUM_PREVIEW");
		if(frag != null && frag instanceof AlbumPreviewFragment){
			((AlbumPreviewFragment)frag).refreshPreview();
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_album, container, false);
	}

	public void reloadAll() {
		FragmentManager fragmentManager = getFragmentManager();
		Fragment preview = fragmentManager.findFragmentByTag("FRAG_ALBUM_PREVIEW");
		if(preview != null && preview instanceof AlbumPreviewFragment){
			((AlbumPreviewFragment)preview).reload();
		}
		Fragment detail = fragmentManager.findFragmentByTag("FRAG_ALBUM_DETAIL");
		if(detail != null && detail instanceof AlbumDetailFragment){
			((AlbumDetailFragment)detail).reload();
		}		
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pageNo = getArguments().getInt("PAGE_NO");
	}
	@Override
	public void onStart() {
		super.onStart();
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Fragment frag = fragmentManager.findFragmentByTag("FRAG_ALBUM_PREVIEW");
		// The tag lookup keeps a second grid from being added each time onStart runs, and the
		// transaction is committed only when something was added.
		if(frag == null){
			frag = new AlbumPreviewFragment();
			fragmentTransaction.add(R.id.fragment_album_container, frag, "FRAG_ALBUM_PREVIEW");
			fragmentTransaction.commit();
		}		
	}
}
