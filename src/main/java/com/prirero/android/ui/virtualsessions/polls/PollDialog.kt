/*
 * Shows a poll as a non-cancelable dialog pinned to the bottom of the screen, with the question
 * above one button per answer, all stacked in a packed vertical chain. displayPoll is the entry
 * point. It shows the window the first time, rebuilds the buttons when the poll execution id
 * changes and otherwise refreshes them in place. Then, if the user has answered, it selects that
 * button and shows the vote percentages. A button click locks every button into its result state
 * and sends the vote through the view model that displayPoll stored. clear removes the buttons,
 * drops that view model and dismisses the dialog.
 */
package com.prirero.android.ui.virtualsessions.polls

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.ViewCompat
import com.prirero.android.R
import com.prirero.android.ui.layouts.PollingButton
import com.prirero.android.ui.virtualsessions.VirtualSessionViewModel
import com.prirero.android.ui.virtualsessions.model.Poll
import com.prirero.android.ui.virtualsessions.model.PollAnswer
import com.prirero.player.extentions.dpToPx

class PollDialog @JvmOverloads constructor(context: Context, themeResId: Int = 0
) : AppCompatDialog(context, themeResId), PollingButton.PollingButtonClickListener {
    private var viewModel: VirtualSessionViewModel? = null
    private lateinit var root: ConstraintLayout
    private lateinit var questionText: TextView
    /**
     * Maps each answer id to its button, so votes and results can reach the right button.
     */
    private val pollingButtonMap = mutableMapOf<String, PollingButton>()
    /**
     * Holds the chain members in top-to-bottom order, with the question first, then the buttons in
     * answer order.
     */
    private val viewIds = mutableListOf<Int>()
    /**
     * Holds the poll that last built the buttons; its execution id decides whether the next
     * displayPoll rebuilds or refreshes.
     */
    private var poll: Poll? = null
    val space = 16.dpToPx

    /**
     * Every button loses its click listener before the vote is sent, so a second tap cannot send
     * another vote. After clear the view model is null, and the vote is dropped.
     */
    override fun onClick(id: String) {
        pollingButtonMap.forEach { (_, button) ->
            button.setOnClickListener(null)
            button.isClickable = false
            button.showResultState()
        }
        viewModel?.sendPollingVote(id)
    }

    init {
        setCancelable(false);
        TextView(context).apply {
            id = ViewCompat.generateViewId()
            gravity = Gravity.CENTER
            setTextColor(Color.BLACK)
            layoutParams = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }.also { questionText = it }
        ConstraintLayout(context).apply {
            id = ViewCompat.generateViewId()
            setPadding(space, space, space, space)
            layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                setMargins(space, space, space, space)
            }
            addView(questionText)
        }.also { root = it }
        setContentView(root)
    }

    /**
     * Cloning root keeps the sizes already set on its children. The packed chain between the
     * parent's top and bottom then centres the question and buttons as one group. Only the buttons
     * get the top margin, which separates each one from the view above it.
     */
    private fun applyConstraint() {
        val constraint = ConstraintSet()
        constraint.clone(root)
        constraint.createVerticalChain(ConstraintSet.PARENT_ID, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, viewIds.toIntArray(), null, ConstraintSet.CHAIN_PACKED)
        pollingButtonMap.values.map { it.id }.forEach { id ->
            constraint.setMargin(id, ConstraintSet.TOP, space)
        }
        constraint.applyTo(root)
    }

    /**
     * The id must be generated before it is recorded in viewIds, because applyConstraint chains
     * views by these ids.
     */
    private fun createPollAnswer(answer: PollAnswer) {
        context.apply {
            PollingButton(this).apply {
                id = ViewCompat.generateViewId()
                layoutParams = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 48.dpToPx)
                setupAnswer(answer)
                listener = this@PollDialog
            }.also {
                viewIds.add(it.id)
                pollingButtonMap[answer.id] = it
                root.addView(it)
            }
        }
    }

    fun clear() {
        pollingButtonMap.forEach { (_, button) ->
            button.listener = null
            button.setOnClickListener(null)
            root.removeView(button)
        }
        pollingButtonMap.clear()
        // The next poll is built afresh, also one with the same execution id.
        poll = null
        viewModel = null
        dismiss()
    }

    fun displayPoll(viewModel: VirtualSessionViewModel, poll: Poll) {
        this.viewModel = viewModel
        // Window background, gravity and size are applied only after show(), and only on the first
        // display.
        if (!isShowing) {
            show()
            window?.apply {
                setBackgroundDrawableResource(R.drawable.background_polling_dialog)
                setGravity(Gravity.BOTTOM)
                setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
        }
        poll.pollExecution?.apply {
            // A rebuild happens when no poll is stored yet or the execution id differs. With the
            // same id, only the existing buttons are refreshed, and answers that have no button
            // are skipped. If pollExecution is null, the buttons and question are left unchanged.
            if (this@PollDialog.poll?.pollExecution?.id != id) {
                // The earlier execution's buttons give way to the new ones.
                pollingButtonMap.values.forEach { root.removeView(it) }
                pollingButtonMap.clear()
                viewIds.clear()
                viewIds.add(questionText.id)
                questionText.text = question
                answers.forEach { pollAnswer ->
                    createPollAnswer(pollAnswer)
                }
                applyConstraint()
                this@PollDialog.poll = poll
            } else {
                answers.forEach { pollAnswer ->
                    pollingButtonMap[pollAnswer.id]?.setupAnswer(pollAnswer)

                }
            }
        }
        // Results use only the answers whose votes are not null.
        poll.userAnswer?.let { userAnsweredId ->
            pollingButtonMap[userAnsweredId]?.apply {
                isSelected = true
            }
            val resultsMap = poll.pollExecution?.answers?.filter {
                it.votes != null
            }?.map {
                it.id to it.votes!!
            }
            resultsMap?.let { showResults(it.toMap()) }
        }
    }

    /**
     * Each percentage is the answer's share of the summed votes. For example, {a=3, b=1} gives a
     * total of 4, so a gets 75.0 and b gets 25.0. A zero total gives 0.0 to every answer instead
     * of dividing by zero. Keys that have no button are ignored.
     */
    fun showResults(result: Map<String, Int>) {
        var totalVotes = 0
        result.values.forEach {
            totalVotes += it
        }
        result.keys.forEach {
            pollingButtonMap[it]?.apply {
                val votes = result[it] ?: 0
                setResult(if (totalVotes == 0) 0.0 else votes.toDouble() / totalVotes * 100)
            }
        }
    }
}
