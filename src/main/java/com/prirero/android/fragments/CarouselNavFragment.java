/*
 * Shows data-source rows as slides in a pager through CarouselFragmentView. Slide data is loaded
 * when a view is created with no cached data and kept in mData, so a recreated view redisplays it
 * without reloading. Reload triggers fetch fresh data. The pager position in mPagerPosition is
 * updated through setPosition, saved and restored with instance state, and passed to the view on
 * every display.
 */
package com.prirero.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.prirero.android.R;
import com.prirero.android.models.ds.SourceConsumer;
import com.prirero.android.models.navdoc.NavDoc;
import com.prirero.android.ui.views.CarouselFragmentView;

import java.util.List;
import java.util.Map;

public class CarouselNavFragment extends NavFragment<NavDoc, CarouselFragmentView> {

	/**
	 * Set as the root view's tag in onStart.
	 */
	public static final String WITH_PAGER_TAG = "with_pager";

	protected List<Map<String, Object>> mData;
	protected int mPagerPosition;

	/**
	 * Rows are cast unchecked to maps. Load tracking ends and the progress bar hides after the
	 * slides are displayed.
	 */
	public void onSlidesLoaded(List data) {
		trackDsLoadFinished();

		displaySlides((List<Map<String, Object>>) data);

		navView.hideProgressBar();
	}

	protected void displaySlides(List<Map<String, Object>> slides) {
		mData = slides;
		navView.displaySlides(mData, mPagerPosition);
	}

	@Override
	protected void initAnalyticsTracking() {
		super.initAnalyticsTracking();
		analyticsNavEvent.setDs(navDoc.getDataSource());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Restored in onCreate, before onCreateView runs, so the first display already uses
			// the saved position.
			mPagerPosition = savedInstanceState.getInt("pager_position");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflateFragmentView(inflater, container, R.layout.fragment_carousel_nav);
		navView = new CarouselFragmentView(this, navDoc, rootView);
        if (mData == null) {
            navView.showProgressBar();
			trackDsLoadStart();
            navDoc.getSourceLoader().loadSource(this::onSlidesLoaded);
        } else {
            displaySlides(mData);
        }
		return navView.getView();
	}

	@Override
    protected void onReloadTriggered() {
		// A reload shows no progress bar and records no load tracking; it redisplays at the
		// current mPagerPosition.
		navDoc.getSourceLoader().loadSource(new SourceConsumer() {
			@Override
			public void onSourceLoaded(List<Map<String, Object>> data) {
				displaySlides(data);
			}
		});
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		outState.putInt("pager_position", mPagerPosition);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
		this.getView().setTag(WITH_PAGER_TAG);
    }

    public void setPosition(int position) {
		mPagerPosition = position;
	}
}
