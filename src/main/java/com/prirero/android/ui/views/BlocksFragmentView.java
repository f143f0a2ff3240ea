package com.prirero.android.ui.views;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.prirero.android.R;
import com.prirero.android.fragments.BlocksNavFragment;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.models.block.BlockCreator;
import com.prirero.android.models.block.BlockInfo;
import com.prirero.android.models.block.NewBlockCreator;
import com.prirero.android.models.navdoc.NavDoc;

import java.util.ArrayList;
import java.util.List;

/**
 * The blocks screen: one form block under the other, each built by its block creator. The
 * creators are handed to the fragment, which reads their input values for send_data.
 */
public class BlocksFragmentView extends NavFragmentView<NavDoc, BlocksNavFragment> {

    private final NavFragmentViewHolder viewHolder;
    private final LinearLayout blocksContainer;
    /** The fragment's list, kept so the blocks can be unregistered after the view is gone. */
    private final List<BlockCreator> blockCreators;
    private List<BlockInfo> blockInfos = new ArrayList<>();

    public BlocksFragmentView(BlocksNavFragment fragment, NavDoc navDoc, ViewGroup containerView) {
        super(fragment, navDoc, containerView);
        viewHolder = new NavFragmentViewHolder(containerView);
        blocksContainer = containerView.findViewById(R.id.blocks_container);
        blockCreators = fragment.blockCreators;
    }

    public void setBlockInfos(List<BlockInfo> blockInfos) {
        this.blockInfos = blockInfos == null ? new ArrayList<>() : blockInfos;
    }

    @Override
    public void setupViews() {
        removeAllBlocksFromScreen();
        blockCreators.clear();
        for (BlockInfo blockInfo : blockInfos) {
            NewBlockCreator<?, ?> creator = BlockCreator.forBlock(blockInfo, blocksContainer, getNavThemeDirectives().path(blockInfo.getType()));
            if (creator == null) {
                continue;
            }
            creator.setupBlockView().themeBlockView().setupActions();
            blocksContainer.addView(creator.getBlockView());
            blockCreators.add(creator);
        }
    }

    @Override
    public void themeViews() {
        super.themeViews();
        themeToolBar();
        for (BlockCreator creator : blockCreators) {
            creator.themeBlockView();
        }
    }

    /** Gives each block the state it saved (nothing when there is no saved state). */
    public void restoreBundleValues(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        for (BlockCreator creator : blockCreators) {
            creator.restoreFromBundle(savedInstanceState);
        }
    }

    public void removeAllBlocksFromScreen() {
        blocksContainer.removeAllViews();
    }

    /** The screen is left: an open keyboard of a block goes away. */
    public void onHide() {
        DeviceHelper.hideKeyboard(blocksContainer.getContext(), blocksContainer);
    }

    /** The screen is back: the blocks take the current theme. */
    public void onVisible() {
        themeViews();
    }

    /** The blocks are no longer tracked, so no value of them is sent. */
    public void unregisterBlocksFromChanges() {
        blockCreators.clear();
    }

    @Override
    public NavFragmentViewHolder getViewHolder() {
        return viewHolder;
    }
}
