/*
 * Shows a document nav doc's title and an open button, and themes both. The constructor calls
 * setupViews itself, so the view is filled as soon as it is built. Tapping the button passes the
 * nav doc to PdfManager, which shows the PDF.
 */
package com.prirero.android.ui.views;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.R;
import com.prirero.android.fragments.DocumentNavFragment;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.navdoc.DocumentNavDoc;
import com.prirero.android.pdf.PdfManager;
import com.prirero.android.utils.RenderValues;

/**
 * A document shown as a screen of its own (such as a tab): its title and a button that opens the
 * PDF.
 */
public class DocumentFragmentView extends NavFragmentView<DocumentNavDoc, DocumentNavFragment> {

    private final DocumentViewHolder viewHolder;

    public DocumentFragmentView(DocumentNavFragment fragment, DocumentNavDoc navDoc, View containerView) {
        super(fragment, navDoc, containerView);
        viewHolder = new DocumentViewHolder(containerView);
        setupViews();
    }

    @Override
    public DocumentViewHolder getViewHolder() {
        return viewHolder;
    }

    @Override
    public void setupViews() {
        // The title is rendered as a Mustache template with a freshly created RenderValues.
        viewHolder.title.setText(MustacheHelper.execute(navDoc.getTitle(), new RenderValues()));
        // The button label is the translation for the key open.
        viewHolder.open.setText(translate("open"));
        viewHolder.open.setOnClickListener(v -> PdfManager.getInstance().showPdfFragment(navDoc));
        themeViews();
    }

    @Override
    protected void themeViews() {
        super.themeViews();
        themeToolBar();
        // The nav doc's theme directives style the title under the key title and the button under
        // the key button.
        final JsonNode theme = getNavThemeDirectives();
        Themer.themeTextView("title", viewHolder.title, theme);
        Themer.themeButton("button", viewHolder.open, theme);
    }

    public static class DocumentViewHolder extends NavFragmentViewHolder {
        final TextView title;
        final Button open;

        DocumentViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.document_title);
            open = view.findViewById(R.id.open_document);
        }
    }
}
