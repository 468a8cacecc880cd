/*
 * Stands in for android.support.v7.widget.GridLayoutManager (support library, not served here), with only
 * the members this app calls: the RecyclerView stand-in lays its items out in rows of spanCount cells.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {
    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        // The library rejects a spanCount below 1; nothing checks it here.
        this.spanCount = spanCount;
    }
}
