package com.prirero.android.helpers

import android.animation.ValueAnimator
import android.view.View

/**
 * View animations.
 */
object AnimationHelper {

    /**
     * Grows the view's height from its current one to targetHeight over durationMillis.
     */
    fun expand(view: View, durationMillis: Int, targetHeight: Int) {
        ValueAnimator.ofInt(view.height, targetHeight).apply {
            duration = durationMillis.toLong()
            addUpdateListener { animator ->
                view.layoutParams = view.layoutParams.apply { height = animator.animatedValue as Int }
            }
            start()
        }
    }
}
