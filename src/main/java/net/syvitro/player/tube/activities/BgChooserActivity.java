/*
 * Lets the user page through background images in a ViewPager, by swiping or with the previous and
 * next arrows, and pick one. The arrows' visibility follows the selected page. The set button
 * reads the entry for the current page from BackgroundPagerAdapter.backgrounds and returns it to
 * the caller with result code 2 under SELECTED_WALLPAPER. It also stores that entry in private
 * preferences and closes the screen.
 */
package net.syvitro.player.tube.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import net.syvitro.player.tube.R;
import net.syvitro.player.tube.adapter.BackgroundPagerAdapter;
import net.syvitro.player.tube.ads.UiConstants;

public class BgChooserActivity extends AppCompatActivity {

	ViewPager viewPager;
	ImageButton prevButton;
	ImageButton nextButton;
	Button setButton;
	BackgroundPagerAdapter adapter;
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passing null instead of savedInstanceState means saved view and fragment state is not
		// restored when the activity is recreated.
		super.onCreate(null);
		setContentView(R.layout.activity_bgchooser);		
		viewPager = (ViewPager) findViewById(R.id.vp_bg_chooser);
		
		prevButton = (ImageButton) findViewById(R.id.iv_pre_bg);
		nextButton = (ImageButton) findViewById(R.id.iv_next_bg);
		setButton = (Button) findViewById(R.id.btn_set_bg);
		
		// The pager starts on page 0, and the page listener is not called for that starting page,
		// so the previous arrow is hidden here.
		prevButton.setVisibility(View.GONE);		
		adapter = new BackgroundPagerAdapter(this);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			
			@Override
			public void onPageSelected(int position) {
				// Page 8 hides only the next arrow and page 0 only the previous one; every other
				// page shows both.
				switch (position) {
					case 8: {
						nextButton.setVisibility(View.GONE);
						break;
					}
					case 0 : {
						prevButton.setVisibility(View.GONE);
						break;
					}
					default : {
						prevButton.setVisibility(View.VISIBLE);
						nextButton.setVisibility(View.VISIBLE);
						break;
					}
				}
			}
		});
		viewPager.setAdapter(adapter);
		
		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.startAnimation(UiConstants.fadeAnimation);
				viewPager.setCurrentItem(viewPager.getCurrentItem()-1, true);
			}
		});
		
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.startAnimation(UiConstants.fadeAnimation);
				viewPager.setCurrentItem(viewPager.getCurrentItem()+1, true);
			}
		});
		
		setButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.startAnimation(UiConstants.fadeAnimation);
				Intent result = new Intent();
				// Both the result extra and the WALLPAPER_INDEX preference hold the backgrounds
				// entry at the current position, not the position itself.
				int wallViewResId = BackgroundPagerAdapter.backgrounds[viewPager.getCurrentItem()];
				result.putExtra("SELECTED_WALLPAPER", wallViewResId);
				setResult(2, result);
				
				SharedPreferences settings = BgChooserActivity.this.getSharedPreferences("net.syvitro.player.tube.WALLPAPER_PREF", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("WALLPAPER_INDEX", BackgroundPagerAdapter.backgrounds[viewPager.getCurrentItem()]);
				// apply writes the preference asynchronously, so finish can follow at once without
				// waiting on disk.
				editor.apply();
				
				finish();
			}
		});
	}
}
