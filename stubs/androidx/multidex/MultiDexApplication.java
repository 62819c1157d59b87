// Stand-in for androidx MultiDexApplication (AAR not usable here): a plain Application.
package androidx.multidex;

import android.app.Application;

public class MultiDexApplication extends Application {
}
