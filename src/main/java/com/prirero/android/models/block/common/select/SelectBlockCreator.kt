/*
 * Builds a form block that works like a dropdown. The block shows a placeholder, and a tap opens a
 * bottom sheet listing SelectableContent items; choosing one stores it in the view holder, shows
 * its title and closes the sheet. setupBlockView fills in the placeholder, setupActions subscribes
 * to debounced clicks, and getInputValue reports the chosen item's id. The choice is saved under
 * "selectable" and read back from the "blocks_nav_<blockInputKey>" sub-bundle. bottomSheetDialog
 * is assigned only when a current activity exists, so the item listener depends on
 * showBottomListSheet having assigned it first.
 */
package com.prirero.android.models.block.common.select

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.VisibleForTesting
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.jakewharton.rxbinding2.view.RxView
import com.prirero.android.R
import com.prirero.android.PrireRoApplication
import com.prirero.android.helpers.DeviceHelper
import com.prirero.android.models.block.BlockCreator
import com.prirero.android.models.block.NewBlockCreator
import com.prirero.android.models.block.common.select.adapter.SelectBlockAdapter
import com.prirero.android.models.block.common.select.adapter.SelectBlockItemDecoration
import com.prirero.android.models.block.common.select.data.SelectContent
import com.prirero.android.models.block.common.select.data.SelectableContent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

class SelectBlockCreator() : NewBlockCreator<SelectContent, SelectBlockCreator.SelectBlockViewHolder>() {

    /**
     * Replaced on every showBottomListSheet call; reading it before the first assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var bottomSheetDialog: BottomSheetDialog
    /**
     * Holds the subscription created in setupListeners.
     */
    lateinit var blockClickDisposable: Disposable

    override fun themeBlockView(): SelectBlockCreator {
        return this
    }

    override fun setupActions(): SelectBlockCreator {
        setupListeners()
        return this
    }

    override fun setupBlockView(): SelectBlockCreator {
        super.setupBlockView()
        setupViewHolder()
        return this
    }

    override fun getBundleToRestore(): Bundle? {
        return Bundle().also { it.putParcelable("selectable", viewHolder.selectableContent) }
    }

    /**
     * Expects the bundle from getBundleToRestore nested under "blocks_nav_" plus blockInputKey; a
     * missing entry leaves the block unchanged.
     */
    override fun restoreFromBundle(savedInstanceState : Bundle) {
        val state = savedInstanceState.getBundle("blocks_nav_$blockInputKey")
        val selectableContent = state?.getParcelable<SelectableContent>("selectable")

        selectableContent?.let {
            // Items with an empty id are skipped, so the placeholder text stays.
            if (it.id.isNotEmpty()) {
                viewHolder.selectableContent = selectableContent
                viewHolder.selectBlockText.text = selectableContent.title
            }
        }
    }

    @VisibleForTesting
    fun setupListeners() {
        // Taps are debounced by 500 ms, so a quick double tap opens one sheet. observeOn brings
        // the result back to the main thread, because RxJava's timed debounce emits on its
        // computation scheduler.
        blockClickDisposable =
            RxView.clicks(blockView)
                .debounce(DEBOUNCE_TIME_IN_MILLIS, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    onBlockClicked()
                }
    }

    @VisibleForTesting
    fun setupViewHolder() {
        viewHolder.selectBlockText.text = blockContent.placeHolder
    }

    @VisibleForTesting
    fun onBlockClicked() {
        // Hides the keyboard before the sheet opens so it doesn't stay over the list.
        hideKeyboard()
        showBottomListSheet(blockContent.listTitle, blockContent.items)
    }

    @VisibleForTesting
    fun showBottomListSheet(title: String, items: List<SelectableContent>) {
        // With no current activity, nothing is shown and bottomSheetDialog keeps its previous
        // value.
        getCurrentActivity()?.let { activity ->
           bottomSheetDialog = createBottomSheetDialog(activity, title, items, initSelectBlockItemListener())
            bottomSheetDialog.show()
        }
    }

    @VisibleForTesting
    fun getCurrentActivity(): Activity? = PrireRoApplication.getInstance().currentActivity

    @VisibleForTesting
    fun createBottomSheetDialog(
        activity: Activity,
        title: String,
        listOfItems: List<SelectableContent>,
        listener: SelectBlockItemListener
    ): BottomSheetDialog {
        val bottomSheetDialog = BottomSheetDialog(activity)
        bottomSheetDialog.setContentView(R.layout.block_select_list)
        // design_bottom_sheet is the Material sheet container; its background is swapped for the
        // block's shape.
        bottomSheetDialog.window?.findViewById<FrameLayout>(R.id.design_bottom_sheet)?.let {
            it.setBackgroundResource(R.drawable.shape_block_select)
        }
        return bottomSheetDialog.withTitle(title).withItems(listOfItems, listener)
    }

    @VisibleForTesting
    fun BottomSheetDialog.withTitle(title: String): BottomSheetDialog  {
        this.findViewById<TextView?>(R.id.selectableBlockListTitle)?.text = title
        return this
    }

    @VisibleForTesting
    fun BottomSheetDialog.withItems(
        selectableItems: List<SelectableContent>,
        selectBlockItemListener: SelectBlockItemListener
    ): BottomSheetDialog {
        // The decoration and layout manager need an activity context; without one, the list gets
        // no adapter and stays empty.
        getCurrentActivity()?.let {
            val recyclerView = this.findViewById<RecyclerView>(R.id.selectableBlockListRecyclerView)
            val adapter = SelectBlockAdapter(selectableItems, selectBlockItemListener)
            recyclerView?.addItemDecoration(SelectBlockItemDecoration(it))
            recyclerView?.adapter = adapter
            val layoutManager = LinearLayoutManager(it)
            layoutManager.orientation = LinearLayoutManager.VERTICAL
            recyclerView?.layoutManager = layoutManager
        }
        return this
    }

    @VisibleForTesting
    fun initSelectBlockItemListener(): SelectBlockItemListener =
        object : SelectBlockItemListener {
            // Stores the selection first so getInputValue returns its id, then updates the text
            // and closes the dialog.
            override fun onSelectBlockItemSelected(selectableContent: SelectableContent) {
                viewHolder.selectableContent = selectableContent
                updateBlockText(selectableContent.title)
                bottomSheetDialog.dismiss()
            }
        }

    @VisibleForTesting
    fun updateBlockText(itemTitle: String) {
        viewHolder.selectBlockText.text = itemTitle
    }

    internal fun hideKeyboard() {
        DeviceHelper.hideKeyboard(viewHolder.blockContentView.context, viewHolder.selectBlockText)
    }

    @VisibleForTesting
    fun setViewHolder(viewHolder: SelectBlockViewHolder) {
        this.viewHolder = viewHolder
    }

    class SelectBlockViewHolder(blockView: ViewGroup) : BlockCreator.BlockViewHolder(blockView) {
        /**
         * requireViewById throws if the layout lacks selectBlockText.
         */
        val selectBlockText: TextView = blockView.requireViewById(R.id.selectBlockText)
        var selectableContent: SelectableContent = SelectableContent()

        /**
         * Before any choice this returns the id of the default SelectableContent.
         */
        override fun getInputValue(): Any = selectableContent.id

    }

    interface SelectBlockItemListener {
        fun onSelectBlockItemSelected(selectableContent: SelectableContent)
    }

    companion object {
        /**
         * The quiet period in milliseconds that the click debounce waits before reacting.
         */
        const val DEBOUNCE_TIME_IN_MILLIS: Long = 500
    }
}
