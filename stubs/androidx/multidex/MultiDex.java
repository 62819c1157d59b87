// Stand-in for androidx MultiDex (AAR not usable here): nothing to install on a runtime with native multidex.
package androidx.multidex;

import android.content.Context;

public final class MultiDex {

    public static void install(Context context) {
    }
}
