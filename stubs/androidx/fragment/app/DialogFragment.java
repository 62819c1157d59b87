// Stand-in for androidx DialogFragment (AAR not usable here): an android.app.DialogFragment.
package androidx.fragment.app;

public class DialogFragment extends android.app.DialogFragment {

    public void show(FragmentManager manager, String tag) {
        super.show(manager.manager, tag);
    }
}
