/*
 * Stands in for android.support.v7.widget.RecyclerView (support library, not served here), with only the
 * members this app calls. It creates and binds one view holder per adapter item and lays the item views
 * out as a vertical list, or a grid of the layout manager's span count, each cell inset by the item
 * decorations' offsets. The platform ScrollView it extends does the scrolling. Views are not recycled.
 */
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.util.ArrayList;

public class RecyclerView extends ScrollView {
    private final ArrayList<ItemDecoration> decorations = new ArrayList<>();
    private final ArrayList<ViewHolder> holders = new ArrayList<>();
    private ItemContainer items;
    private Adapter adapter;
    private LayoutManager layout;
    private int pendingScroll = -1;

    public RecyclerView(Context context) {
        super(context);
        addItemContainer(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addItemContainer(context);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addItemContainer(context);
    }

    private void addItemContainer(Context context) {
        items = new ItemContainer(context);
        addView(items, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** A hint for the real library's layout shortcuts; this one has none. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        layout = layoutManager;
        layoutManager.recycler = this;
        items.requestLayout();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        swapAdapter(adapter, true);
    }

    /** The item views of the old adapter always go, whatever removeAndRecycleExistingViews says. */
    public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
        if (this.adapter != null) {
            this.adapter.recycler = null;
        }
        bindItems(null);
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recycler = this;
        }
        bindItems(adapter);
    }

    public void addItemDecoration(ItemDecoration decoration) {
        decorations.add(decoration);
        items.requestLayout();
    }

    /** Keeps one bound holder per item: surplus holders go, missing ones are created, all are rebound. */
    @SuppressWarnings("unchecked")
    private void bindItems(Adapter adapter) {
        int count = adapter == null ? 0 : adapter.getItemCount();
        while (holders.size() > count) {
            ViewHolder holder = holders.remove(holders.size() - 1);
            holder.position = -1;
            items.removeView(holder.itemView);
        }
        for (int i = 0; i < count; i++) {
            if (i == holders.size()) {
                // View type is always 0, whereas the library asks getItemViewType for each
                // position.
                ViewHolder holder = adapter.onCreateViewHolder(this, 0);
                holders.add(holder);
                items.addView(holder.itemView);
            }
            holders.get(i).position = i;
            adapter.onBindViewHolder(holders.get(i), i);
        }
    }

    int findFirstCompletelyVisible() {
        int top = getScrollY();
        int bottom = top + getHeight() - getPaddingTop() - getPaddingBottom();
        for (ViewHolder holder : holders) {
            if (holder.itemView.getTop() >= top && holder.itemView.getBottom() <= bottom) {
                return holder.position;
            }
        }
        return -1;
    }

    /** The item's row is brought to the top at the next layout (as far as the content allows). */
    void scrollToItem(int position) {
        pendingScroll = position;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (pendingScroll >= 0 && pendingScroll < holders.size()) {
            scrollTo(0, holders.get(pendingScroll).itemView.getTop() - holders.get(pendingScroll).decor.top);
        }
        pendingScroll = -1;
    }

    /** Lays the item views out in rows of spanCount equal cells. */
    private final class ItemContainer extends ViewGroup {
        ItemContainer(Context context) {
            super(context);
        }

        private int spans() {
            return layout == null ? 1 : layout.spanCount;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Remainder pixels go unused: 1000 wide in 3 spans gives three 333 cells, while the
            // library spreads the extra pixel.
            int cell = MeasureSpec.makeMeasureSpec(width / spans(), MeasureSpec.EXACTLY);
            int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int height = 0;
            int rowHeight = 0;
            for (int i = 0; i < holders.size(); i++) {
                ViewHolder holder = holders.get(i);
                Rect decor = holder.decor;
                decor.setEmpty();
                Rect offsets = new Rect();
                for (ItemDecoration decoration : decorations) {
                    offsets.setEmpty();
                    // Only this older form exists here; the library calls getItemOffsets(Rect,
                    // View, RecyclerView, State), which by default calls this one.
                    decoration.getItemOffsets(offsets, i, RecyclerView.this);
                    decor.set(decor.left + offsets.left, decor.top + offsets.top,
                            decor.right + offsets.right, decor.bottom + offsets.bottom);
                }
                View child = holder.itemView;
                ViewGroup.LayoutParams lp = child.getLayoutParams();
                child.measure(getChildMeasureSpec(cell, decor.left + decor.right, lp.width),
                        getChildMeasureSpec(unspecified, decor.top + decor.bottom, lp.height));
                rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + decor.top + decor.bottom);
                if (i % spans() == spans() - 1 || i == holders.size() - 1) {
                    height += rowHeight;
                    rowHeight = 0;
                }
            }
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int cellWidth = (r - l) / spans();
            int rowTop = 0;
            int rowHeight = 0;
            for (int i = 0; i < holders.size(); i++) {
                View child = holders.get(i).itemView;
                Rect decor = holders.get(i).decor;
                int left = (i % spans()) * cellWidth + decor.left;
                child.layout(left, rowTop + decor.top,
                        left + child.getMeasuredWidth(), rowTop + decor.top + child.getMeasuredHeight());
                rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + decor.top + decor.bottom);
                if (i % spans() == spans() - 1) {
                    rowTop += rowHeight;
                    rowHeight = 0;
                }
            }
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private RecyclerView recycler;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        /** Rebinds every item view of the recycler showing this adapter at once. */
        public final void notifyDataSetChanged() {
            if (recycler != null) {
                recycler.bindItems(this);
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = -1;
        final Rect decor = new Rect();

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /** The item's position in the adapter, or -1 once it is no longer shown. */
        public final int getAdapterPosition() {
            return position;
        }
    }

    /**
     * There is no onDraw or onDrawOver here, so decorations only inset cells and draw nothing.
     */
    public abstract static class ItemDecoration {
        /** Insets the item's cell by outRect on each side; none by default. */
        public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
            outRect.set(0, 0, 0, 0);
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recycler;
        int spanCount = 1;
    }
}
