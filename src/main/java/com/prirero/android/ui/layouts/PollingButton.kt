/*
 * A card-shaped poll answer button shows the answer text, a percentage label that stays hidden
 * until results arrive, and a progress bar drawn behind the text to show the vote share.
 * setupAnswer must run before any click or setResult, since both read the lateinit pollAnswer. A
 * click marks the card selected and passes the answer id to the listener. setResult disables the
 * card, shows the formatted percentage and the bar, and restyles it when the answer is correct.
 * The selected state sets the stroke width through the setSelected override.
 */
package com.prirero.android.ui.layouts

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.google.android.material.card.MaterialCardView
import com.prirero.android.R
import com.prirero.android.helpers.visible
import com.prirero.android.ui.virtualsessions.model.PollAnswer
import com.prirero.player.extentions.getDpToPx

class PollingButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : MaterialCardView(context, attrs, defStyleAttr) {

    private val questionTv: TextView
    private val percentageTv: TextView
    private val progressBar: ProgressBar
    private lateinit var pollAnswer: PollAnswer
    /**
     * Nullable, so a click only reports to a listener when one has been set.
     */
    var listener: PollingButtonClickListener? = null

    interface PollingButtonClickListener {
        fun onClick(id: String)
    }

    init {
        val paddingHorizontal = getDpToPx(16)
        val defaultCornerRadius = getDpToPx(4)

        setCardBackgroundColor(ContextCompat.getColorStateList(context, R.color.selector_bg_polling_button))
        setStrokeColor(ContextCompat.getColorStateList(context, R.color.selector_polling_grey))
        elevation = 0F
        radius = defaultCornerRadius.toFloat()
        strokeWidth = getDpToPx(1)

        // This layout fills the card and holds the bar and the two labels.
        val content = ConstraintLayout(context, attrs, defStyleAttr)
        content.id = ViewCompat.generateViewId()
        content.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        addView(content)

        // Polling question
        questionTv = TextView(context, attrs, defStyleAttr).apply {
            id = ViewCompat.generateViewId()
            ellipsize = TextUtils.TruncateAt.END
            gravity = Gravity.CENTER
            setSingleLine()
            maxLines = 1
            // Keeps the current vertical padding and adds 16dp on each side.
            setPadding(paddingHorizontal, paddingTop, paddingHorizontal, paddingBottom)
        }

        // Percentage of votes
        percentageTv = TextView(context, attrs, defStyleAttr).apply {
            id = ViewCompat.generateViewId()
            gravity = Gravity.CENTER
            setPadding(paddingLeft, paddingTop, paddingHorizontal, paddingBottom)
            // While the label is GONE, ConstraintLayout collapses it to a point at the parent's
            // end, so the question can use the full width.
            visibility = View.GONE
        }

        // Progress bar view
        progressBar = LayoutInflater.from(context).inflate(R.layout.view_polling_progress, this, false) as ProgressBar
        progressBar.id = ViewCompat.generateViewId()
        progressBar.progressTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.gray_light))

        // Sample content and a half-filled green bar, shown only in the layout editor preview.
        if (isInEditMode) {
            questionTv.text = "This is a very very very very very very very very very very very very long question"
            questionTv.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_polling_correct, 0, 0, 0)
            questionTv.compoundDrawablePadding = paddingHorizontal
            percentageTv.text = "50%"
            setStrokeColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.green_success)))
            progressBar.apply {
                progressTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.green_success_progress))
                progress = 50
            }
        }

        // With MATCH_CONSTRAINT the width spans from the parent start to the percentage label, so
        // long text is ellipsized before the label rather than running under it.
        with(ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ConstraintLayout.LayoutParams.WRAP_CONTENT)) {
            startToStart = ConstraintSet.PARENT_ID
            topToTop = ConstraintSet.PARENT_ID
            bottomToBottom = ConstraintSet.PARENT_ID
            endToStart = percentageTv.id
            questionTv.layoutParams = this
        }

        with(ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT)) {
            endToEnd = ConstraintSet.PARENT_ID
            topToTop = ConstraintSet.PARENT_ID
            bottomToBottom = ConstraintSet.PARENT_ID
            percentageTv.layoutParams = this
        }

        // Added first, so the bar draws beneath both labels.
        content.addView(progressBar)
        content.addView(questionTv)
        content.addView(percentageTv)

        // Because pollAnswer is lateinit, a click before setupAnswer throws
        // UninitializedPropertyAccessException.
        setOnClickListener {
            isSelected = true
            listener?.onClick(pollAnswer.id)
        }
    }

    /**
     * Does nothing for an incorrect answer. It is called from both setupAnswer and setResult, so a
     * correct answer shows its mark and green styling as soon as it is set up.
     */
    private fun setIsCorrectAnswer() {
        if (pollAnswer.isCorrect) {
            questionTv.gravity = Gravity.CENTER_VERTICAL or Gravity.START
            questionTv.compoundDrawablePadding = getDpToPx(16)
            questionTv.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_polling_correct, 0, 0, 0)
            setStrokeColor(ContextCompat.getColorStateList(context, R.color.selector_polling_green))
            progressBar.progressTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.green_success_progress))
            // Goes through the setSelected override, so the correct answer also gets the 3dp
            // stroke.
            isSelected = true
        }
    }

    @SuppressLint("SetTextI18n")
    fun setResult(result: Double) {
        // A disabled view stops handling clicks, so no vote can be cast after results are shown.
        isEnabled = false
        questionTv.gravity = Gravity.CENTER_VERTICAL or Gravity.START
        percentageTv.visible()
        // Rounds to two decimals and then trims. For example, 33.3 formats to "33.30" and shows as
        // "33.3%", and 50.0 formats to "50.00" and shows as "50%".
        percentageTv.text = "${String.format("%.2f", result).trimTrailingZero()}%"
        // toInt truncates toward zero, so 33.9 fills the bar to 33.
        progressBar.progress = result.toInt()
        setIsCorrectAnswer()
    }

    /**
     * Gives a 3dp stroke when selected and 1dp otherwise. The framework, a click and
     * setIsCorrectAnswer all reach this method.
     */
    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        strokeWidth = if (selected) getDpToPx(3) else getDpToPx(1)
    }

    fun setupAnswer(pollAnswer: PollAnswer) {
        this.pollAnswer = pollAnswer
        questionTv.text = this.pollAnswer.text
        setIsCorrectAnswer()
    }

    /**
     * Enters the result layout with zero: the label reads "0%" (from "0.00"), the bar is empty,
     * and the card is disabled.
     */
    fun showResultState() = setResult(0.0)
}

/**
 * Trimming is skipped when there is no dot, so "100" stays "100" instead of losing its zeros. For
 * example, "12.50" becomes "12.5", and "7.00" becomes "7." and then "7".
 */
fun String.trimTrailingZero(): String {
    if (this.isNotEmpty() && this.indexOf(".") >= 0) {
        return this.replace(Regex("0*$"), "").replace(Regex("\\.$"), "")
    }

    return this
}
