/*
 * Backs a settings screen whose rows open an email chooser for feedback, the store page of this
 * app, a developer page, a share chooser and an interstitial ad. onCreate wires up the rows and
 * shows the version name. It also preloads an interstitial and a banner, and each reloads after a
 * failure up to a fixed count. The interstitial preload lets a tap on the gift row show the ad at
 * once; otherwise showGiftAd waits on giftTimer, which onDestroy cancels.
 */
package net.syvitro.player.tube.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.syvitro.player.tube.R;
import net.syvitro.player.tube.ads.UiConstants;

public class SettingsActivity extends AppCompatActivity {

	private ProgressBar giftProgressBar;
	private CountDownTimer giftTimer;
	private InterstitialAd interstitialAd;
	/**
	 * Set in onCreate from this app's own package; rateApp builds its store links from its package
	 * name.
	 */
	private PackageInfo packageInfo;
	/**
	 * Counts banner reloads done after load failures, capped at 5; it is never reset after a
	 * success.
	 */
	private int bannerRetries;
	/**
	 * Counts interstitial reloads done after load failures, capped at 3; it is reset to 0 each
	 * time the ad is closed.
	 */
	private int interstitialRetries = 0;
	
	/**
	 * Returns a text/plain ACTION_SEND intent pinned to the first installed target whose package
	 * or activity name, lowercased, contains `appName`. Returns null when nothing matches or
	 * nothing handles text/plain. `appName` is not lowercased, so it must be given in
	 * lowercase.
	 */
	private Intent buildShareIntent(String appName) {
		Intent newIntent = new Intent(Intent.ACTION_SEND);
    	newIntent.setType("text/plain");
    	PackageManager pm = getPackageManager();
    	// Lists every activity that accepts a text/plain send; each is checked in the order
    	// returned.
    	List<ResolveInfo> shortListedApps = pm.queryIntentActivities(newIntent, 0);
    	boolean activityFound = false;
    	if (!shortListedApps.isEmpty()) {
    		Iterator<ResolveInfo> appIt = shortListedApps.iterator();
    		while (appIt.hasNext()) {
    			ResolveInfo appInfo = appIt.next();
    			// This is a substring match on lowercased names, so appName "line" also matches a
    			// name such as "online".
    			if (appInfo.activityInfo.packageName.toLowerCase().contains(appName) ||
    				appInfo.activityInfo.name.toLowerCase().contains(appName))
    			{
    				newIntent.putExtra(Intent.EXTRA_SUBJECT, "MP3 Music Player");
    		        newIntent.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=net.syvitro.player.tube");
    		        // setPackage sends the intent straight to that app, and break keeps only the
    		        // first match.
    		        newIntent.setPackage(appInfo.activityInfo.packageName);
    		        activityFound = true;
    		        break;
    			}
    		}
    		if (activityFound) return newIntent;
    		else return null;
    	}
    	return null;
	}
	
	private void setupToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_settings);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		
		ImageButton backButton = (ImageButton) toolbar.findViewById(R.id.toolbar_settings_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.startAnimation(UiConstants.fadeAnimation);
				finish();
			}
		});
	}
	
	private void sendFeedback() {
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO);        
        // ACTION_SENDTO with a mailto URI resolves only to apps that handle mailto links.
        emailIntent.setData(Uri.parse("mailto:feedback@app.example"));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.feedback_title));
		try {
			startActivity(Intent.createChooser(emailIntent, "Send feedback"));
		} 
		catch (ActivityNotFoundException ex) {
            Toast.makeText(SettingsActivity.this, R.string.msg_no_email_app, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void rateApp() {
    	try {
    		// The market scheme needs a store app; when none handles it, the same page is opened
    		// as an https link.
    		startActivity(new Intent(Intent.ACTION_VIEW, 
    				Uri.parse("market://details?id=" + packageInfo.packageName)));   		
    	} 
    	catch (ActivityNotFoundException anfe) {
    		startActivity(new Intent(Intent.ACTION_VIEW, 
    				Uri.parse("https://play.google.com/store/apps/details?id=" + packageInfo.packageName)));    			
    	}
	}
	
    private void openDeveloperPage() {
    	try {
    		startActivity(new Intent(Intent.ACTION_VIEW,
    				Uri.parse("market://developer?id=+Co.,+Ltd")));
    	} 
    	catch (ActivityNotFoundException anfe) {
    		startActivity(new Intent(Intent.ACTION_VIEW,
    				Uri.parse("https://play.google.com/store/apps/developer?id=+Co.,+Ltd")));
    	}
	}
    
    private void shareApp() {
    	List<Intent> socialIntentList = new ArrayList<Intent>();
    	// Each name yields at most one intent; two names that match the same app add two intents
    	// for it.
    	String[] socialList = {"facebook", "twitter", "plus", "line", "zalo", "gmail"};
    	for (int pckgIx = 0; pckgIx < socialList.length; pckgIx++) {
    		Intent currentShare = buildShareIntent(socialList[pckgIx]);
    		if (currentShare != null) {
    			socialIntentList.add(currentShare);
    		}
    	}
    	// No matching share target installed
    	if (socialIntentList.isEmpty()) return;
        // The first intent becomes the chooser's target and the rest go in as
        // EXTRA_INITIAL_INTENTS; remove(0) keeps that first intent from being listed twice. With
        // three matches, one is the target and two are extra entries.
        Intent chooseIntent = Intent.createChooser(socialIntentList.remove(0), "Share app");        
        chooseIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, socialIntentList.toArray(new Parcelable[socialIntentList.size()]));
        startActivity(chooseIntent);
    }
    
    /**
     * Shows the interstitial at once if it is loaded. Otherwise it starts a load and checks
     * exactly once after 5 s. If the ad still is not ready then, nothing is shown. A new tap or
     * leaving the screen cancels the pending check.
     */
    private void showGiftAd() {
		if (interstitialAd.isLoaded()) interstitialAd.show();
		else {
			// The progress bar stays visible until the timer finishes, even if the ad loads
			// earlier.
			giftProgressBar.setVisibility(View.VISIBLE);
			interstitialAd.loadAd(UiConstants.adRequest);
			if (giftTimer != null) giftTimer.cancel();
			// Both the total time and the interval are 5000 ms, so onFinish does all the work and
			// onTick is left empty.
			giftTimer = new CountDownTimer(5000, 5000) {
				@Override
				public void onTick(long millisUntilFinished) {}			
				@Override
				public void onFinish() {
					giftProgressBar.setVisibility(View.GONE);
					if (interstitialAd.isLoaded()) interstitialAd.show();
				}
			}.start();
		}
    }
	
	@Override
	protected void onDestroy() {
		// Cancelling stops onFinish from touching the progress bar or showing the ad for a
		// destroyed activity.
		if (giftTimer != null) giftTimer.cancel();
		super.onDestroy();
	}
	
	@Override	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(null);
		setContentView(R.layout.activity_settings);
		
		setupToolbar();

		LinearLayout feedbackLayout = (LinearLayout) findViewById(R.id.ll_settings_feedback);
		feedbackLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.startAnimation(UiConstants.fadeAnimation);
				sendFeedback();
			}
		});
		
		LinearLayout rateLayout = (LinearLayout) findViewById(R.id.ll_settings_rate);
		rateLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.startAnimation(UiConstants.fadeAnimation);
				rateApp();
			}
		});
		
		LinearLayout moreAppLayout = (LinearLayout) findViewById(R.id.ll_settings_moreapp);
		moreAppLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.startAnimation(UiConstants.fadeAnimation);
				openDeveloperPage();
			}
		});
		
		LinearLayout shareAppLayout = (LinearLayout) findViewById(R.id.ll_settings_share);
		shareAppLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.startAnimation(UiConstants.fadeAnimation);
				shareApp();
			}
		});
		
        RelativeLayout giftLayout = (RelativeLayout) findViewById(R.id.ll_settings_gift);
        giftLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.startAnimation(UiConstants.fadeAnimation);
				showGiftAd();
			}
		});
        
        giftProgressBar = (ProgressBar) findViewById(R.id.pb_settings_gift);
        int pbColor = ContextCompat.getColor(this, R.color.colorToolbar);
        // MULTIPLY blends the toolbar color into the spinner drawable, tinting it.
        giftProgressBar.getIndeterminateDrawable().setColorFilter(pbColor, PorterDuff.Mode.MULTIPLY);
        
        TextView versionText = (TextView) findViewById(R.id.tv_settings_version);
        try {
			// Any lookup failure is swallowed, which leaves the version text unset and packageInfo
			// null.
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);		
	        versionText.setText(getResources().getString(R.string.app_version) + " " + packageInfo.versionName);
        } 
        catch (Exception e) {}
        
		// The ad unit id is read from a string resource. The first loadAd comes only after the
		// listener is set, so early failures reach the retry logic.
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(getResources().getString(R.string.admob_interstitial_id_gift));
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int error) {
				// After three failed reloads no further retry starts here, though showGiftAd still
				// calls loadAd on each tap while the ad is not loaded.
				if (interstitialRetries < 3) {
					interstitialAd.loadAd(UiConstants.adRequest);		
					interstitialRetries++;
				}
			}			
			@Override
			public void onAdClosed() {
				// Preloading the next ad after a close lets the next gift tap show it at once.
				interstitialRetries = 0;
				interstitialAd.loadAd(UiConstants.adRequest);			
			}
		});
		interstitialAd.loadAd(UiConstants.adRequest);
		
		//Setup the banner ad
		bannerRetries = 0;
		final AdView adView2 = (AdView) findViewById(R.id.adView2);
		adView2.loadAd(UiConstants.adRequest);
		adView2.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int error) {
				if (bannerRetries < 5) {
					adView2.loadAd(UiConstants.adRequest);
					bannerRetries++;
				}
			}
		});
	}
}
