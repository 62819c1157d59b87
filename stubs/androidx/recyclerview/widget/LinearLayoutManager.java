// Stand-in for androidx LinearLayoutManager (AAR not usable here): a holder; the ListView lays out vertically itself.
package androidx.recyclerview.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }
}
