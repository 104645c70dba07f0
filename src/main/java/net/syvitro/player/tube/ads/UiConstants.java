/*
 * Holds process-wide mutable state for ads and tabs: one prebuilt ad request, the native and
 * banner ad views with their loaded flags, and parallel tab arrays; the ad views start null and
 * the flags false until assigned.
 */
package net.syvitro.player.tube.ads;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;

import net.syvitro.player.tube.R;

/**
 * Values shared by every screen: the ad views and their flags, the ad request, the tab titles and
 * icons, and the fade played on a tapped button.
 */
public class UiConstants {

    public static final Animation fadeAnimation;

    static {
        // Fades from full opacity to 40% over 150 ms; fill-after is not set, so the view returns
        // to full opacity when it ends.
        fadeAnimation = new AlphaAnimation(1.0f, 0.4f);
        fadeAnimation.setDuration(150);
    }

    /**
     * Built once at class load and reused for every request.
     */
    public static final AdRequest adRequest = new AdRequest.Builder().build();

    /** In MainPagerAdapter's page order. */
    public static final String[] tabTitles = {"Songs", "Favorites", "Albums", "Artists", "Playlists"};

    /**
     * Index i matches tabTitles[i], so tab 0 ("Songs") uses ic_tab_song here and ic_tab_song_sel
     * below.
     */
    public static final int[] tabIcons = {R.drawable.ic_tab_song, R.drawable.ic_tab_favorite,
            R.drawable.ic_tab_album, R.drawable.ic_tab_artist, R.drawable.ic_tab_playlist};

    public static final int[] tabIconsSelected = {R.drawable.ic_tab_song_sel, R.drawable.ic_tab_favorite_sel,
            R.drawable.ic_tab_album_sel, R.drawable.ic_tab_artist_sel, R.drawable.ic_tab_playlist_sel};

    public static NativeExpressAdView nativeAdHome;
    public static NativeExpressAdView nativeAdSongs;
    public static NativeExpressAdView nativeAdFavorites;
    public static NativeExpressAdView nativeAdPlaylists;
    public static NativeExpressAdView nativeAdPlayer;
    public static NativeExpressAdView nativeAdAlbums;
    public static NativeExpressAdView nativeAdArtists;
    public static AdView bannerAd;

    public static boolean nativeAdSongsLoaded;
    public static boolean nativeAdHomeLoaded;
    public static boolean nativeAdFavoritesLoaded;
    public static boolean nativeAdAlbumsLoaded;
    public static boolean nativeAdArtistsLoaded;
    public static boolean bannerLoaded;
    public static boolean adsEnabled;

    /**
     * An int field, so it starts at 0.
     */
    public static int playerExitCount;
}
