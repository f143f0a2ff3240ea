/*
 * RecyclerView adapter over the fixed list of a select block's bottom-sheet items. Each row shows
 * the item's title and its icon when it has one, and a tap passes that item to the
 * SelectBlockCreator listener. It keeps no selection state of its own.
 */
package com.prirero.android.models.block.common.select.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prirero.android.R
import com.prirero.android.models.block.common.select.SelectBlockCreator
import com.prirero.android.models.block.common.select.data.SelectableContent
import com.prirero.android.utils.image.ImageLoader

/**
 * The items of a select block's bottom sheet; a tap hands the item to the listener.
 */
class SelectBlockAdapter(
        private val items: List<SelectableContent>,
        private val listener: SelectBlockCreator.SelectBlockItemListener
) : RecyclerView.Adapter<SelectBlockAdapter.SelectableViewHolder>() {

    class SelectableViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * requireViewById throws if block_select_item lacks either id, so a broken layout fails
         * when the holder is created, not later at bind time.
         */
        val title: TextView = view.requireViewById(R.id.selectableItemTitle)
        val icon: ImageView = view.requireViewById(R.id.selectableItemIcon)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectableViewHolder =
        SelectableViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.block_select_item, parent, false))

    override fun onBindViewHolder(holder: SelectableViewHolder, position: Int) {
        val item = items[position]
        holder.title.text = item.title
        // Holders are recycled with the last row's visibility, so both branches set it; a blank
        // URL (empty or whitespace only) hides the icon instead of loading it.
        if (item.iconUrl.isBlank()) {
            holder.icon.visibility = View.GONE
        } else {
            holder.icon.visibility = View.VISIBLE
            ImageLoader.displayImage(item.iconUrl, holder.icon)
        }
        // The listener is replaced on every bind so a recycled row reports its current item.
        holder.itemView.setOnClickListener { listener.onSelectBlockItemSelected(item) }
    }

    override fun getItemCount(): Int = items.size
}
