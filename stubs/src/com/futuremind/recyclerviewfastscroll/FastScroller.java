// Stand-in for the recyclerview-fastscroll library (not served here): a small working fast
// scroller. A handle on the right edge follows the list's scroll position; dragging it scrolls
// the attached RecyclerView to the matching item.
package com.futuremind.recyclerviewfastscroll;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Only a gray handle is drawn; this stub shows no section-title bubble, which the library shows
 * while dragging when the adapter supplies section titles.
 */
public class FastScroller extends FrameLayout {

    private final View handle;
    private RecyclerView recyclerView;

    public FastScroller(Context context) {
        this(context, null);
    }

    public FastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        handle = new View(context);
        handle.setLayoutParams(new LayoutParams((int) (6 * density), (int) (48 * density)));
        addView(handle);
        setHandleColor(Color.GRAY);
    }

    public void setHandleColor(int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(handle.getLayoutParams().width);
        handle.setBackground(shape);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                int range = rv.computeVerticalScrollRange() - rv.computeVerticalScrollExtent();
                float fraction = range <= 0 ? 0f : rv.computeVerticalScrollOffset() / (float) range;
                handle.setY(fraction * (getHeight() - handle.getHeight()));
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (recyclerView == null || recyclerView.getAdapter() == null) return super.onTouchEvent(event);
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            float fraction = Math.max(0f, Math.min(1f, event.getY() / Math.max(1, getHeight())));
            handle.setY(fraction * (getHeight() - handle.getHeight()));
            int count = recyclerView.getAdapter().getItemCount();
            if (count > 0) {
                recyclerView.scrollToPosition(Math.min(count - 1, (int) (fraction * count)));
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
