package com.prirero.android.ui.views;

import android.view.View;

import com.prirero.android.fragments.VrNavFragment;
import com.prirero.android.models.navdoc.WebViewNavDoc;

/**
 * The VR screen: the nav doc's page over the full-screen camera preview. The page is set up
 * with the view, since the fragment asks for nothing else before using it.
 */
public class VrFragmentView extends CameraWebFragmentView<VrNavFragment> {

    public VrFragmentView(VrNavFragment fragment, WebViewNavDoc navDoc, View view) {
        super(fragment, navDoc, view);
        setupViews();
    }

    @Override
    public void setupViews() {
        setupWebView();
        if (getWebView() != null) {
            getWebView().setBackgroundColor(android.graphics.Color.TRANSPARENT);
            getWebView().setProgressListener(() -> navFragment.loadingFinished());
            navFragment.loadingStarted(getNavDoc().getUrl());
            loadJs();
        }
    }
}
