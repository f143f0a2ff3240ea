package com.prirero.player.extentions

import android.content.res.Resources

/**
 * Density-independent pixels to pixels, with the system metrics: usable before any Context exists.
 */
val Int.dpToPx: Int
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()
