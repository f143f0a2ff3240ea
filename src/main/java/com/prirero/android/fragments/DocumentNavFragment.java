/*
 * Shows a DocumentNavDoc: onCreateView inflates the document layout, builds a DocumentFragmentView
 * from navDoc and the root into navView, and returns that view.
 */
package com.prirero.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prirero.android.R;
import com.prirero.android.models.navdoc.DocumentNavDoc;
import com.prirero.android.ui.views.DocumentFragmentView;

public class DocumentNavFragment extends NavFragment<DocumentNavDoc, DocumentFragmentView> {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflateFragmentView(inflater, container, R.layout.fragment_document_nav);
        this.navView = new DocumentFragmentView(this, navDoc, root);

        return this.navView.getView();
    }

    /**
     * Reload triggers have no effect for this fragment.
     */
    @Override
    protected void onReloadTriggered() {
    }
}
