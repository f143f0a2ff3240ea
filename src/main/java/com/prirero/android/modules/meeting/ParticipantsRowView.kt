/*
 * Builds a horizontal row of 32 dp round avatars, aligned to the end and centred vertically, with
 * a 4 dp margin before each. Each add call appends one view, so with AvatarLoadCallback the
 * avatars appear in the order their loads finish or fail.
 */
package com.prirero.android.modules.meeting

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.prirero.android.R
import com.prirero.android.helpers.Themer
import com.prirero.android.utils.ScreenUtils

/**
 * A row of round participant avatars: a picture, or the participant's initials on a coloured
 * circle.
 */
class ParticipantsRowView(context: Context) : LinearLayout(context) {

    private val avatarSize = ScreenUtils.pxFromDp(context, 32)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.END or Gravity.CENTER_VERTICAL
    }

    private fun avatarParams() = LinearLayout.LayoutParams(avatarSize, avatarSize).also {
        it.marginStart = ScreenUtils.pxFromDp(context, 4)
    }

    /**
     * The oval background takes the theme's primary colour as it is at the time of the call, with
     * off-white initials drawn on it.
     */
    fun addInitialsAvatar(initials: String) {
        val textView = TextView(context)
        textView.text = initials
        textView.gravity = Gravity.CENTER
        textView.setTextColor(ContextCompat.getColor(context, R.color.off_white))
        textView.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Themer.getColorPrimary())
        }
        addView(textView, avatarParams())
    }

    fun addImageAvatar(drawable: Drawable) {
        val imageView = ImageView(context)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        imageView.setImageDrawable(drawable)
        // Clipping to the outline of the circle background crops the square picture to a circle;
        // without it the corners would show.
        imageView.clipToOutline = true
        imageView.background = ContextCompat.getDrawable(context, R.drawable.circle)
        addView(imageView, avatarParams())
    }
}
