/*
 * Sets per-cell offsets. Under a GridLayoutManager, each cell's span count, index and size split
 * the horizontal spacing so that all columns get the same width; any other list counts as one
 * column.
 */
package com.prirero.android.adapters.decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Even spacing between the cells of a list or grid. With includeEdge the list's edges get the same
 * spacing as the gaps between cells.
 */
public class SpacingDecoration extends RecyclerView.ItemDecoration {

    private final int horizontalSpacing;
    private final int verticalSpacing;
    private final boolean includeEdge;

    public SpacingDecoration(int horizontalSpacing, int verticalSpacing, boolean includeEdge) {
        this.horizontalSpacing = horizontalSpacing;
        this.verticalSpacing = verticalSpacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int spanCount = 1;
        int spanIndex = 0;
        int spanSize = 1;
        if (parent.getLayoutManager() instanceof GridLayoutManager
                && view.getLayoutParams() instanceof GridLayoutManager.LayoutParams) {
            GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) view.getLayoutParams();
            spanCount = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
            spanIndex = params.getSpanIndex();
            spanSize = params.getSpanSize();
        }
        // True when the adapter position equals the span index, as for the first-row cells when
        // each cell takes one span; in a plain list only position 0 qualifies.
        final boolean firstRow = parent.getChildAdapterPosition(view) == spanIndex;
        if (includeEdge) {
            // With spacing 12 and 3 spans, indices 0, 1 and 2 get left and right offsets of 12 and
            // 4, 8 and 8, and 4 and 12, which gives 12 at the edges and 12 in each gap.
            outRect.left = horizontalSpacing - spanIndex * horizontalSpacing / spanCount;
            outRect.right = (spanIndex + spanSize) * horizontalSpacing / spanCount;
            outRect.top = firstRow ? verticalSpacing : 0;
            outRect.bottom = verticalSpacing;
        } else {
            // The same spacing gives 0 and 8, 4 and 4, and 8 and 0, so each gap is 12 and the
            // edges get none; rows are separated by top spacing here, not bottom.
            outRect.left = spanIndex * horizontalSpacing / spanCount;
            outRect.right = horizontalSpacing - (spanIndex + spanSize) * horizontalSpacing / spanCount;
            outRect.top = firstRow ? 0 : verticalSpacing;
        }
    }
}
