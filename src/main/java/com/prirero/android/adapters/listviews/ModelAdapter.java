/*
 * Shows BaseRowInfo items in the platform two-line layout. super.getView inflates or recycles the
 * view and fills text1 from the item; then text1 gets the row title and text2 the subtitle. navDoc
 * is held only for callers, through getNavDoc.
 */
package com.prirero.android.adapters.listviews;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.prirero.android.models.navdoc.RowNavDoc;
import com.prirero.android.ui.inflaters.rowinfo.BaseRowInfo;

/**
 * Rows of a RowNavDoc for list widgets (pickers, dialogs): the rendered title with the subtitle
 * under it.
 */
public class ModelAdapter extends ArrayAdapter<BaseRowInfo> {

    private final RowNavDoc navDoc;

    public ModelAdapter(Context context, RowNavDoc navDoc) {
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1);
        this.navDoc = navDoc;
    }

    public RowNavDoc getNavDoc() {
        return navDoc;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        final View view = super.getView(position, convertView, parent);
        final BaseRowInfo row = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(row.title);
        final TextView subtitle = view.findViewById(android.R.id.text2);
        subtitle.setText(row.subtitle);
        // A null or empty subtitle hides text2, so the title stands alone.
        subtitle.setVisibility(row.subtitle == null || row.subtitle.isEmpty() ? View.GONE : View.VISIBLE);
        return view;
    }
}
