/*
 * Lists notification maps in the platform two-line layout. Each bind wraps the item's map in a new
 * NotificationParams and writes its title to text1 and its message to text2, replacing what
 * ArrayAdapter put in text1.
 */
package com.prirero.android.adapters.listviews;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.prirero.android.notification.NotificationParams;

import java.util.Map;

/**
 * Rows of the event's local notifications (diagnostics screen): title and message.
 */
public class NotificationAdapter extends ArrayAdapter<Map<String, Object>> {

    public NotificationAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        final View row = super.getView(position, convertView, parent);
        // Nothing is cached: each getView builds a new wrapper for the item at that position.
        final NotificationParams notification = new NotificationParams(getItem(position));
        ((TextView) row.findViewById(android.R.id.text1)).setText(notification.getTitle());
        ((TextView) row.findViewById(android.R.id.text2)).setText(notification.getMessage());
        return row;
    }
}
