// Stand-in for the Adjust SDK's logger (ad service): formats with String.format, logs through android.util.Log.
package com.adjust.sdk;

import android.util.Log;

public class k_2 {
    private static final k_2 LOGGER = new k_2();

    public static k_2 d() {
        return LOGGER;
    }

    /** Error. */
    public void f(String message, Object... parameters) {
        Log.e("Adjust", String.format(message, parameters));
    }

    /** Debug. */
    public void d(String message, Object... parameters) {
        Log.d("Adjust", String.format(message, parameters));
    }
}
