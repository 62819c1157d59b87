// Stand-in for the Adjust SDK's factory (ad service): hands out its logger, which formats with String.format and logs through android.util.Log.
package com.adjust.sdk;

import android.util.Log;

public class AdjustFactory {
    private static final ILogger LOGGER = new ILogger() {
        @Override
        public void error(String message, Object... parameters) {
            Log.e("Adjust", String.format(message, parameters));
        }

        @Override
        public void debug(String message, Object... parameters) {
            Log.d("Adjust", String.format(message, parameters));
        }
    };

    public static ILogger getLogger() {
        return LOGGER;
    }
}
