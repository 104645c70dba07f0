// Stand-in for the ad service's common ad view: holds its size, unit id and listener; a load never fills it.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

abstract class BaseAdView extends FrameLayout {

    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    BaseAdView(Context context) {
        super(context);
    }

    BaseAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            String name = attrs.getAttributeName(i);
            if ("adSize".equals(name)) {
                setAdSize(AdSize.parse(readString(context, attrs, i)));
            } else if ("adUnitId".equals(name)) {
                setAdUnitId(readString(context, attrs, i));
            }
        }
    }

    private static String readString(Context context, AttributeSet attrs, int index) {
        int resId = attrs.getAttributeResourceValue(index, 0);
        return resId != 0 ? context.getString(resId) : attrs.getAttributeValue(index);
    }

    /**
     * The ad service's view throws IllegalStateException when the size or unit id is set a second
     * time, but this stub just replaces the value.
     */
    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** There is no network here: the listener set when the answer comes hears that the load failed. */
    public void loadAd(AdRequest adRequest) {
        if (adSize == null || adUnitId == null) {
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
                }
            }
        });
    }
}
