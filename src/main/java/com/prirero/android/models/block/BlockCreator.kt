package com.prirero.android.models.block

import android.os.Bundle
import android.view.ViewGroup
import com.fasterxml.jackson.databind.JsonNode
import com.prirero.android.R
import com.prirero.android.models.block.common.select.SelectBlockCreator
import com.prirero.android.modules.meeting.MeetingBlockCreator

/**
 * Builds and drives the view of one form block of a blocks screen. The fluent calls run in the
 * order setupBlockView, themeBlockView, setupActions. A block with an input key adds its input
 * value to the send_data parameters.
 */
abstract class BlockCreator {

    abstract val blockInputKey: String?

    open val blockInputValue: Any?
        get() = null

    abstract fun setupBlockView(): BlockCreator

    abstract fun themeBlockView(): BlockCreator

    abstract fun setupActions(): BlockCreator

    /** The block's view, built before setupBlockView. */
    abstract val blockView: ViewGroup

    /** Loads what the block shows beyond its own content, then calls onLoaded; nothing by default. */
    open fun loadLazyBlockData(onLoaded: Runnable) = onLoaded.run()

    /**
     * State kept across recreation, stored by the fragment under "blocks_nav_" plus the input key.
     */
    open fun getBundleToRestore(): Bundle? = null

    open fun restoreFromBundle(savedInstanceState: Bundle) {}

    open class BlockViewHolder(val blockContentView: ViewGroup) {
        open fun getInputValue(): Any? = null
    }

    companion object {
        /**
         * The creator of a block, bound to its content and a new view inflated into parent, or
         * null for a type that no creator draws.
         */
        @JvmStatic
        fun forBlock(blockInfo: BlockInfo, parent: ViewGroup, directives: JsonNode?): NewBlockCreator<*, *>? {
            val creator: NewBlockCreator<*, *> = when (blockInfo.type) {
                "select" -> SelectBlockCreator()
                "meeting" -> MeetingBlockCreator()
                else -> return null
            }
            val layout = if (creator is SelectBlockCreator) R.layout.block_select else R.layout.block_meeting
            return creator.bind(blockInfo, parent, layout, directives)
        }
    }
}
