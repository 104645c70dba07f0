// Stand-in for the ad service's AdSize: a size in dp; the smart banner's height follows the screen height.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public final class AdSize {

    /**
     * The ad service's AdSize makes FULL_WIDTH and AUTO_HEIGHT public, but here they are
     * package-private, and this stub has no getWidth, getHeight or getWidthInPixels.
     */
    static final int FULL_WIDTH = -1;
    static final int AUTO_HEIGHT = -2;

    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize SMART_BANNER = new AdSize(FULL_WIDTH, AUTO_HEIGHT);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getHeightInPixels(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int heightDp = height;
        if (height == AUTO_HEIGHT) {
            float screenHeightDp = metrics.heightPixels / metrics.density;
            if (screenHeightDp <= 400) {
                heightDp = 32;
            } else if (screenHeightDp <= 720) {
                heightDp = 50;
            } else {
                heightDp = 90;
            }
        }
        return Math.round(heightDp * metrics.density);
    }

    /** Reads a layout's ads:adSize value: BANNER, SMART_BANNER, or "width,height" / "widthxheight" in dp. */
    static AdSize parse(String value) {
        if ("BANNER".equals(value)) {
            return BANNER;
        }
        if ("SMART_BANNER".equals(value)) {
            return SMART_BANNER;
        }
        String[] parts = value.split("[,x]");
        if (parts.length != 2) {
            throw new IllegalArgumentException("Invalid ad size: " + value);
        }
        return new AdSize(parseDimension(parts[0].trim(), value), parseDimension(parts[1].trim(), value));
    }

    private static int parseDimension(String part, String value) {
        if ("FULL_WIDTH".equals(part)) {
            return FULL_WIDTH;
        }
        if ("AUTO_HEIGHT".equals(part)) {
            return AUTO_HEIGHT;
        }
        try {
            return Integer.parseInt(part);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid ad size: " + value);
        }
    }
}
