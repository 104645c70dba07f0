// Stand-in for an outside library's start-up hook: there is nothing to set up here.
package com.banana.lib;

import android.content.Context;

public final class Initializer {

    private Initializer() {
    }

    public static void init(Context context) {
    }
}
