/*
 * Pages through a fixed set of nine background drawables, inflating one image page per position
 * and removing it when the pager drops it. instantiateItem returns the inflated view itself as the
 * page key, which is why isViewFromObject compares by identity.
 */
package net.syvitro.player.tube.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import net.syvitro.player.tube.R;

public class BackgroundPagerAdapter extends PagerAdapter {

    Context context;
    LayoutInflater inflater;
    /**
     * The order fixes which drawable each page position shows, and the length is the page count.
     */
    public final static int[] backgrounds = new int[]{R.drawable.bg1, R.drawable.bg2, R.drawable.bg3,
            R.drawable.bg4, R.drawable.bg5, R.drawable.bg6, R.drawable.bg7, R.drawable.bg8, R.drawable.bg9};

    public BackgroundPagerAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // Creates the page showing the background at this position
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = inflater.inflate(R.layout.item_background, container, false);
        ImageView bg = (ImageView) itemView.findViewById(R.id.iv_background);
        // position stays within the array, because getCount() returns its length.
        bg.setImageResource(backgrounds[position]);
        container.addView(itemView);
        return itemView;
    }

    // Removes a page that is no longer needed
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast requires the root of the item_background layout to be a RelativeLayout.
        container.removeView((RelativeLayout) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity is enough because the key object is the page view itself.
        return view == object;
    }

    // Number of pages
    @Override
    public int getCount() {
        return backgrounds.length;
    }
}
