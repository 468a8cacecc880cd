/*
 * Stands in for android.support.v7.widget.LinearLayoutManager (support library, not served here), with only
 * the members this app calls: the RecyclerView stand-in lays its items out as a vertical list.
 */
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    /** The position of the first item wholly inside the visible area, or -1 when there is none. */
    public int findFirstCompletelyVisibleItemPosition() {
        return recycler == null ? -1 : recycler.findFirstCompletelyVisible();
    }

    public void scrollToPosition(int position) {
        if (recycler != null) {
            recycler.scrollToItem(position);
        }
    }
}
