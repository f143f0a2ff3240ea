/*
 * Lists the questions of a live stream through DiffUtil, which matches rows by question id and
 * rebinds a row when any of its fields differ. Each row shows the asker's picture as a circle,
 * then the participant text, or the bundled anonymous label when that is null, and then the
 * question text.
 */
package com.prirero.android.ui.virtualsessions.qna

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.prirero.android.R
import com.prirero.android.helpers.TrHelper
import com.prirero.android.ui.virtualsessions.model.Question
import com.prirero.android.utils.image.ImageLoader

/**
 * The questions of a live stream: who asked (or anonymous) and the question.
 */
class QuestionsAdapter : ListAdapter<Question, QuestionsAdapter.QuestionViewHolder>(DIFF) {

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<Question>() {
            // Two questions that both have null ids count as the same item.
            override fun areItemsTheSame(oldItem: Question, newItem: Question) = oldItem.id == newItem.id
            // Data class equality compares all five fields, so a change of status alone rebinds
            // the row.
            override fun areContentsTheSame(oldItem: Question, newItem: Question) = oldItem == newItem
        }
    }

    class QuestionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * requireViewById throws when the row layout lacks the id, instead of leaving a null view.
         */
        val image: ImageView = view.requireViewById(R.id.participant_image)
        val name: TextView = view.requireViewById(R.id.participant_name)
        val question: TextView = view.requireViewById(R.id.question_text)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        QuestionViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_question, parent, false))

    override fun onBindViewHolder(holder: QuestionViewHolder, position: Int) {
        val item = getItem(position)
        ImageLoader.displayCircledImage(item.picture, holder.image)
        holder.name.text = item.participant ?: TrHelper.instance.findBundled("qna.input.anonymous")
        holder.question.text = item.question
    }
}
