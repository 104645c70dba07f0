/*
 * Static helpers, mostly for ads: they build AdMob native and banner views that start loading at
 * once with the shared request in UiConstants, place the shared native ad views held in
 * UiConstants into adapter item lists at fixed intervals, and move cached ad views into a
 * container. The insert methods depend on UiConstants having set those ad fields first;
 * insertAdsEvery5 adds its views without checking any loaded flag, while the other insert methods
 * skip a slot when the matching flag is false. removeAdsAndReinsert strips every native ad view
 * from a list and runs insertAdsEvery5 again. The remaining methods convert units, read screen
 * metrics, show or hide the soft keyboard, and turn paths and millisecond counts into display
 * text.
 */
package net.syvitro.player.tube.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.syvitro.player.tube.R;

public class AdUtils {
    
    /**
     * Both steps truncate to whole seconds: 50 percent of 7500 ms becomes 7 s, then 3.5 s, then 3,
     * giving 3000.
     */
    public static int percentOfMillis(int percent, int millis) {
        double fp = percent / 100.0;
        int sec = millis / 1000;
        return (int)(sec * fp) * 1000;
    }
    
    /**
     * Scales by the physical horizontal dpi against the 160 baseline, so on a 320 xdpi screen 10
     * dp gives 20 px.
     */
    public static int dpToPx(int dp, Context ctx) {
        float scale = ctx.getResources().getDisplayMetrics().xdpi / 160.0f;
        return Math.round(dp * scale);
    }
    
    /**
     * Position 30000 of duration 120000 gives 25. A zero duration gives 0 for a zero position,
     * because NaN casts to 0, and Integer.MAX_VALUE for a positive one.
     */
    public static int percentOf(long position, long duration) {
        return  (int) (((double)position / (double)duration) * 100);
    }
    
    /**
     * Returns 1 when the cast succeeds. A ClassCastException or an out-of-range index is caught
     * and gives 0.
     */
    public static int isAdAt(List<Object> appsList, int position) {
        try {
            NativeExpressAdView ad = (NativeExpressAdView) appsList.get(position);
            return 1;
        } catch(Exception e) { return 0; }
    }
    
    /**
     * The view starts loading as soon as it is built, so the caller gets a view whose ad may still
     * be in flight; id is a string resource holding the ad unit.
     */
    private static NativeExpressAdView createNativeAd(Activity activity, AdSize size, int id) {
        NativeExpressAdView ad = new NativeExpressAdView(activity);
        ad.setAdSize(size);
        ad.setAdUnitId(activity.getResources().getString(id));
        ad.loadAd(UiConstants.adRequest);
        return ad;
    }
    
    public static NativeExpressAdView createListAd(Activity activity) {
        return createNativeAd(activity, new AdSize(355, 80), R.string.admob_native_id_list);
    }
    
    public static NativeExpressAdView createGridAd(Activity activity) {
        return createNativeAd(activity, new AdSize(326, 100), R.string.admob_native_id_grid);
    }
    
    public static NativeExpressAdView createPlaylistAd(Activity activity) {
        return createNativeAd(activity, new AdSize(355, 80), R.string.admob_native_id_playlist);
    }
    
    public static NativeExpressAdView createEmptyAd(Activity activity) {
        return createNativeAd(activity, new AdSize(330, 250), R.string.admob_native_id_empty);
    }
    
    public static NativeExpressAdView createExitAd(Activity activity) {
        return createNativeAd(activity, new AdSize(280, 250), R.string.admob_native_id_exit);
    }
    
    // Inserts an ad after every 5 items, alternating between two ad views
    public static void insertAdsEvery5(List<Object> playlists) {
        // The loop bound reads the list size after each insert, so added ads count toward it. With
        // 12 items, an ad goes in at index 5, then at index 11, and the loop stops at i = 15.
        int step = 5;
        
        if(playlists.size() > step) {
        
            int stepIndex = 0;
            
            int type = 1;
            for(int i=step; i<playlists.size(); i=i+step) {
                // stepIndex counts the ads already added, which shifts each target index past the
                // earlier inserts.
                if((i + stepIndex) <= playlists.size()) {
                    if(type == 1){
                        playlists.add(i + stepIndex, UiConstants.nativeAdHome);
                        
                        stepIndex++;
                        type = 2;
                    } else if (type == 2){
                        playlists.add(i + stepIndex, UiConstants.nativeAdSongs);
                        
                        stepIndex++;
                        type = 1;
                    }
                }
            }
        } else {
            // Lists of five or fewer items, including an empty one, get a single ad appended at
            // the end.
            playlists.add(UiConstants.nativeAdHome);
        }
    }
    
    /**
     * Uses the same five-item layout with the albums and artists views, each gated by its loaded
     * flag.
     */
    public static void insertQueueAds(List<Object> playlists) {
        int step = 5;
        
        if(playlists.size() > step) {
        
            int stepIndex = 0;
            
            int type = 1;
            for(int i=step; i<playlists.size(); i=i+step) {
                if((i + stepIndex) <= playlists.size()) {
                    if(type == 1){
                        if(UiConstants.nativeAdAlbumsLoaded) {
                            playlists.add(i + stepIndex, UiConstants.nativeAdAlbums);
                        }
                        
                        // stepIndex advances even when the slot was skipped. If only the artists
                        // ad is loaded, 12 items get a single ad at index 11 and none at 5.
                        stepIndex++;
                        type = 2;
                    } else if (type == 2){
                        if(UiConstants.nativeAdArtistsLoaded) {
                            playlists.add(i + stepIndex, UiConstants.nativeAdArtists);
                        }
                        
                        stepIndex++;
                        type = 1;
                    }
                }
            }
        } else {
            if(UiConstants.nativeAdAlbumsLoaded) {
                playlists.add(UiConstants.nativeAdAlbums);
            }
        }
    }
    
    /**
     * Same layout again, with nativeAdSongsLoaded gating the first kind of slot and
     * nativeAdHomeLoaded the second.
     */
    public static void insertListAds(List<Object> playlists) {
        int step = 5;
        
        if(playlists.size() > step) {
        
            int stepIndex = 0;
            
            int type = 1;
            for(int i=step; i<playlists.size(); i=i+step) {
                if((i + stepIndex) <= playlists.size()) {
                    if(type == 1){
                        if(UiConstants.nativeAdSongsLoaded) {
                            playlists.add(i + stepIndex, UiConstants.nativeAdSongs);
                        }
                        
                        stepIndex++;
                        type = 2;
                    } else if (type == 2){
                        if(UiConstants.nativeAdHomeLoaded) {
                            playlists.add(i + stepIndex, UiConstants.nativeAdHome);
                        }
                        
                        stepIndex++;
                        type = 1;
                    }
                }
            }
        } else {
            // Short lists get the songs ad appended only if it has loaded; otherwise the list is
            // unchanged.
            if(UiConstants.nativeAdSongsLoaded){
                playlists.add(UiConstants.nativeAdSongs);
            }
        }
    }
    
    // First ad at position 3, then one every 9 items
    public static void insertGridAds(List<Object> playlists) {
        // stepIndex starts at 1 to account for the slot at index 3. Example: with
        // nativeAdFavoritesLoaded, 20 items get ads at 3 and 13, with 9 originals between them.
        int step = 9;
        
        // With exactly four items, the first ad lands before the last item rather than after it.
        if(playlists.size() > 3) {
            if(UiConstants.nativeAdFavoritesLoaded) {
                playlists.add(3, UiConstants.nativeAdFavorites);
            }
            
            int pos = 3 + step;
            
            int stepIndex = 1;
            for(int i=pos; i<playlists.size(); i=i+step) {
                // This check can fail while the loop goes on: in the 20-item case, i = 21 targets
                // index 23 in a list of 22, so nothing is added there.
                if((i + stepIndex) <= playlists.size()) {
                    if(UiConstants.nativeAdFavoritesLoaded) {
                        playlists.add(i + stepIndex, UiConstants.nativeAdFavorites);
                    }
                    stepIndex++;
                }
            }
        } else {
            if(UiConstants.nativeAdFavoritesLoaded) {
                playlists.add(UiConstants.nativeAdFavorites);
            }
        }
    }
    
    /**
     * The container is cleared at once, but the cached ad is attached only after 300 ms. new
     * Handler() binds to the calling thread's Looper, so this must run on a thread that has one,
     * such as the UI thread.
     */
    public static void attachCachedNativeAd(final ViewGroup container) {
        container.removeAllViews();
        if(UiConstants.nativeAdPlaylists != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    NativeExpressAdView mAdView = UiConstants.nativeAdPlaylists;
                    // A View can have only one parent, and addView throws if the shared ad is
                    // still attached to an earlier screen, so it is detached first.
                    if(mAdView.getParent() != null) {
                        ((ViewGroup)mAdView.getParent()).removeView(mAdView);
                    }
                    
                    mAdView.setVisibility(View.VISIBLE);
                    container.addView(mAdView);
                }
            }, 300);
        }
    }
    
    /**
     * Works like attachCachedNativeAd, but synchronously and with the shared banner; if no banner
     * is cached, the container is simply left empty.
     */
    public static void attachBannerAd(ViewGroup container) {
        container.removeAllViews();
        if(UiConstants.bannerAd != null) {
            AdView mAdView = UiConstants.bannerAd;
            if(mAdView.getParent() != null) {
                ((ViewGroup)mAdView.getParent()).removeView(mAdView);
            }
            
            mAdView.setVisibility(View.VISIBLE);
            container.addView(mAdView);
        }
    }
    
    public static AdView createBannerAd(Activity activity) {
        AdView mAdView = new AdView(activity);
        mAdView.setAdSize(AdSize.SMART_BANNER);
        mAdView.setAdUnitId(activity.getString(R.string.admob_banner_id));
        mAdView.loadAd(UiConstants.adRequest);
        return mAdView;
    }
    
    /**
     * Stepping i back after a removal re-checks the element that slid into the freed index, so
     * adjacent ads are all removed.
     */
    public static void removeAdsAndReinsert(List<Object> adapterItems) {
        for(int i=0; i<adapterItems.size(); i++) {
            try {
                NativeExpressAdView nAd = (NativeExpressAdView) adapterItems.get(i);
                adapterItems.remove(i);
                i--;
            } catch(Exception e) {}
        }
        
        // An empty list stays empty here, whereas calling insertAdsEvery5 directly would append an
        // ad to it.
        if(adapterItems.size() > 0) {
            insertAdsEvery5(adapterItems);
        }
    }
    
    /**
     * Element 0 is the width and element 1 is the height, in pixels.
     */
    public static int[] getScreenSize(Activity activity) {
        final DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }
    
    /**
     * Looks up the platform's status_bar_height dimension by name and returns 0 if the platform
     * does not define it.
     */
    public static int getStatusBarHeight(Activity activity) {
        int result = 0;
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = activity.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
    
    /**
     * A null activity is a no-op.
     */
    public static void setKeyboardVisible(Activity activity, boolean visible) {
        if(activity != null) {
        	InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			
        	// Showing toggles the input method, asks it to show for the focused view, and sets the
        	// window mode to visible.
        	if(visible) {
        		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        		imm.showSoftInput(activity.getCurrentFocus(), InputMethodManager.SHOW_FORCED);
        		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        	} else {
        		// Hiding needs a window token from the focused view; with no focus, only the
        		// window mode is changed.
        		if(activity.getCurrentFocus() != null) {
        			imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        		}
        		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        	}
        }
    }
    
    public static String getTrackName(String filepath) {
        // With no separator, lastIndexOf returns -1 and the whole string is kept; "/music/a.mp3"
        // yields "a.mp3".
        String trackName = filepath.substring(filepath.lastIndexOf(File.separator)+1);
        // A path ending in a separator leaves an empty name, which becomes "<unknown>".
        trackName = (!trackName.isEmpty()) ? stripAudioExtension(trackName) : "<unknown>";
        return trackName;
    }
    
    public static String formatDuration(long milliseconds) {        
        // Durations under one second, and negative ones, print as fractional seconds: 250 gives
        // "0.25s".
        if(milliseconds < 1000) {
            return ((double)milliseconds / 1000) + "s";
        } else if(milliseconds >= 3600000) {
            // 3723000 ms splits into 1 h, then 2 min, then 3 s, which prints as "01:02:03".
            long hours   = TimeUnit.MILLISECONDS.toHours(milliseconds);
    		milliseconds -= TimeUnit.HOURS.toMillis(hours);
    		
    		long minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds);
    		milliseconds -= TimeUnit.MINUTES.toMillis(minutes);
    		
    		long seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds);
        	
            return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
        } else {
    		// Durations under an hour print as minutes and seconds, with leftover milliseconds
    		// dropped: 125000 gives "02:05".
    		long minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds);
    		milliseconds -= TimeUnit.MINUTES.toMillis(minutes);
    		
    		long seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds);
    		
            return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
        }
    }
    
    /**
     * A null or non-numeric string makes Long.valueOf throw NumberFormatException.
     */
    public static String parseAndFormatDuration(String milliseconds) {
        return formatDuration(Long.valueOf(milliseconds));
    }
    
    /**
     * String.replace removes every occurrence anywhere in the name, not only a trailing one, and
     * only the lowercase form of .aiff is handled.
     */
    private static String stripAudioExtension(String track) {
    	String formatedTrack = track;
    	
    	formatedTrack = formatedTrack.replace(".mp3", "");
    	formatedTrack = formatedTrack.replace(".MP3", "");
    	formatedTrack = formatedTrack.replace(".wav", "");
    	formatedTrack = formatedTrack.replace(".WAV", "");
    	formatedTrack = formatedTrack.replace(".m4a", "");
    	formatedTrack = formatedTrack.replace(".M4A", "");
    	formatedTrack = formatedTrack.replace(".aiff", "");
    	
    	return formatedTrack;
    }
}
