/*
 * Reserves a gap of at least one pixel under each agenda row and draws a gray_light divider in it.
 * It then marks the current or next session with a 2 dp bar in the primary colour at the top of
 * that session's row. onDrawOver draws over the children, and only when the adapter is an
 * AgendaDayRecyclerAdapter, whose list findCurrentOrNextSessionId reads.
 */
package com.prirero.android.adapters.decoration

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.prirero.android.R
import com.prirero.android.adapters.recyclerviews.AgendaDayRecyclerAdapter
import com.prirero.android.helpers.Themer

/**
 * Thin dividers between agenda rows, and a "now" line (in the event colour) above the session
 * that is running or comes next.
 */
class AgendaDividerDecoration(context: Context) : RecyclerView.ItemDecoration() {

    private val density = context.resources.displayMetrics.density
    private val dividerPaint = Paint().apply { color = ContextCompat.getColor(context, R.color.gray_light) }
    private val nowPaint = Paint().apply { color = Themer.getColorPrimary() ?: Color.BLACK }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // One dp rounded down, with at least one pixel: a density of 2.75 reserves 2 px.
        outRect.set(0, 0, 0, density.toInt().coerceAtLeast(1))
    }

    override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val adapter = parent.adapter as? AgendaDayRecyclerAdapter ?: return
        val currentId = findCurrentOrNextSessionId(adapter)
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            canvas.drawRect(child.left.toFloat(), child.bottom.toFloat(), child.right.toFloat(),
                child.bottom + density.coerceAtLeast(1f), dividerPaint)
            // The range check skips RecyclerView.NO_POSITION and the loading footer, whose
            // position equals the list size.
            if (currentId != null && position in adapter.list.indices && adapter.list[position].id == currentId) {
                canvas.drawRect(child.left.toFloat(), child.top.toFloat(), child.right.toFloat(),
                    child.top + 2 * density, nowPaint)
            }
        }
    }
}

/**
 * The id of the first row that has not ended yet (times in epoch seconds), or null.
 */
fun findCurrentOrNextSessionId(adapter: AgendaDayRecyclerAdapter): String? {
    val now = System.currentTimeMillis() / 1000
    // Master rows are skipped and list order decides. With now at 1000, rows ending at 900 and
    // 1100 give the second, and a row with end 0 never matches.
    return adapter.list.firstOrNull { it.rowType != "master" && it.end > now }?.id
}
