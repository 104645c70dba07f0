// Stand-in for an outside library's back-press handler: it never takes the back press, so the app's own exit dialog runs.
package com.banana.lib;

import android.app.Activity;

public final class BackPressHelper {

    private BackPressHelper() {
    }

    /** Returns whether the back press was handled here; never, in this stand-in. */
    public static boolean handle(Activity activity, int mode, String message, String appName) {
        return false;
    }
}
