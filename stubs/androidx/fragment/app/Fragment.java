// Stand-in for androidx Fragment (AAR not usable here): an android.app.Fragment.
package androidx.fragment.app;

public class Fragment extends android.app.Fragment {
}
