/*
 * Builds a screen of blocks from a typed BlockInfo list loaded through the nav document's source
 * loader and handed to BlocksFragmentView. The loaded list is cached in the fragment, so a
 * recreated view reuses it instead of reloading. A reload trigger fetches it again and rebuilds
 * the views. Each BlockCreator with an input key adds its value to "send_data" navigation
 * parameters and its bundle to saved state. Pause, resume and destroy events are forwarded to the
 * blocks view.
 */
package com.prirero.android.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.core.type.TypeReference;
import com.prirero.android.R;
import com.prirero.android.models.block.BlockCreator;
import com.prirero.android.models.block.BlockInfo;
import com.prirero.android.models.ds.TypedSourceConsumer;
import com.prirero.android.models.navdoc.NavDoc;
import com.prirero.android.ui.views.BlocksFragmentView;
import com.prirero.android.utils.ReloadTriggers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class BlocksNavFragment extends NavFragment<NavDoc, BlocksFragmentView> {

	protected static final String TAG = BlocksNavFragment.class.getSimpleName();
	/**
	 * Each creator with a non-empty input key is read when sending data and when saving state.
	 */
	public List<BlockCreator> blockCreators = new ArrayList<>();
	protected BlocksFragmentView blocksFragmentView;
	private List<BlockInfo> blocks;

	private void reloadBlockInfo() {
		// Unlike setupView, a reload neither themes the views nor restores saved values. If the
		// loader throws IllegalStateException, the previous blocks stay on screen.
		try {
			navDoc.getSourceLoader().loadTypedSource(new TypeReference<List<BlockInfo>>() {
			}, new TypedSourceConsumer<List<BlockInfo>>() {
				@Override
				public void onTypedSourceLoaded(List<BlockInfo> entities) {
					blocks = entities;
					blocksFragmentView.setBlockInfos(entities);
					blocksFragmentView.setupViews();
				}
			});
		} catch (IllegalStateException e) {
			Timber.e(e);
		}
	}

	private void setupView(List<BlockInfo> entities, @Nullable Bundle savedInstanceState) {
		blocksFragmentView.setBlockInfos(entities);
		blocksFragmentView.setupViews();
		blocksFragmentView.themeViews();
		blocksFragmentView.restoreBundleValues(savedInstanceState);
	}

	@Override
	protected void addParamsToNavigationAction(@NonNull String action, Map<String, Object> triggerParams) {
		super.addParamsToNavigationAction(action, triggerParams);

		// Block values are added only for "send_data"; a block key equal to an existing parameter
		// overwrites it.
		if ("send_data".equals(action)) {
			for (BlockCreator creator : blockCreators) {
				if (!TextUtils.isEmpty(creator.getBlockInputKey())) {
					triggerParams.put(creator.getBlockInputKey(), creator.getBlockInputValue());
				}
			}
		}
	}

	@Override
	protected ReloadTriggers getReloadTriggers() {
		return super.getReloadTriggers();
	}

	@Override
	protected void initAnalyticsTracking() {
		super.initAnalyticsTracking();
		analyticsNavEvent.setDs(navDoc.getDataSource());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflateFragmentView(inflater, container, R.layout.fragment_blocks_nav);
		blocksFragmentView = new BlocksFragmentView(this, navDoc, rootView);
		// blocks is null only before the first load. If the loader throws, blocks becomes an empty
		// list without a setupView call, so later views are built from that empty list.
		if (blocks == null) {
			trackDsLoadStart();
			try {
				navDoc.getSourceLoader().loadTypedSource(new TypeReference<List<BlockInfo>>() {}, new TypedSourceConsumer<List<BlockInfo>>() {
					@Override
					public void onTypedSourceLoaded(List<BlockInfo> entities) {
						trackDsLoadFinished();
						blocks = entities;
						setupView(blocks, savedInstanceState);
					}
				});
			} catch (IllegalStateException e) {
				blocks = Collections.emptyList();
				Timber.e(e);
			}
		} else {
			setupView(blocks, savedInstanceState);
		}

		return blocksFragmentView.getView();
	}

	@Override
	public void onDestroyView() {
		// Blocks are removed from the screen before the base class tears the view down.
		blocksFragmentView.removeAllBlocksFromScreen();
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();
		blocksFragmentView.onHide();
	}

	@Override
	protected void onReloadTriggered() {
		reloadBlockInfo();
	}

	@Override
	public void onResume() {
		super.onResume();
		blocksFragmentView.onVisible();
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle bundle) {
		super.onSaveInstanceState(bundle);

		for (BlockCreator creator : blockCreators) {
			if (!TextUtils.isEmpty(creator.getBlockInputKey())) {
				// Each creator's bundle is saved under "blocks_nav_" plus its input key, e.g. key
				// "name" gives "blocks_nav_name".
				bundle.putBundle("blocks_nav_" + creator.getBlockInputKey(), creator.getBundleToRestore());
			}
		}
	}

	@Override
	protected void unregisterFromChanges() {
		super.unregisterFromChanges();
		blocksFragmentView.unregisterBlocksFromChanges();
	}
}
