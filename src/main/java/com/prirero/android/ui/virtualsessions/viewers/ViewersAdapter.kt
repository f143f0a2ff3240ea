/*
 * Shows the viewers of a live stream through DiffUtil, keyed by pid. Each row has a circled
 * picture and the viewer's name, or the pid when the name is null. A tap passes the tapped row
 * view and the participant to the view model.
 */
package com.prirero.android.ui.virtualsessions.viewers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.prirero.android.R
import com.prirero.android.ui.virtualsessions.VirtualSessionViewModel
import com.prirero.android.ui.virtualsessions.model.Participant
import com.prirero.android.utils.image.ImageLoader

/**
 * The viewers of a live stream; a tap opens the viewer's person document.
 */
class ViewersAdapter(private val viewModel: VirtualSessionViewModel) :
    ListAdapter<Participant, ViewersAdapter.ViewerViewHolder>(DIFF) {

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<Participant>() {
            override fun areItemsTheSame(oldItem: Participant, newItem: Participant) = oldItem.pid == newItem.pid
            // Equality covers pid, name and picture, so a renamed viewer or a new picture rebinds
            // the row.
            override fun areContentsTheSame(oldItem: Participant, newItem: Participant) = oldItem == newItem
        }
    }

    class ViewerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.requireViewById(R.id.participant_image)
        val name: TextView = view.requireViewById(R.id.participant_name)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewerViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_viewer, parent, false))

    override fun onBindViewHolder(holder: ViewerViewHolder, position: Int) {
        val participant = getItem(position)
        ImageLoader.displayCircledImage(participant.picture, holder.image)
        holder.name.text = participant.name ?: participant.pid
        // Set on every bind, replacing the previous listener, so a recycled row opens the
        // participant it shows now and not the one it showed before.
        holder.itemView.setOnClickListener { viewModel.openPaxDetail(it, participant) }
    }
}
