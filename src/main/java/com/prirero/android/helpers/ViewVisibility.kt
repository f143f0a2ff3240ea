/*
 * Extension setters for a view's visibility, choosing GONE or INVISIBLE for the hidden state.
 */
package com.prirero.android.helpers

import android.view.View

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.visibleOrGone(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

fun View.visibleOrInvisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.INVISIBLE
}
