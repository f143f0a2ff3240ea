/*
 * A horizontal bar holding one checkable chip that acts as a testing filter. The bar and the chip
 * start hidden and are revealed together by showPendingFilterButton. Each change of the chip's
 * checked state goes to the current listener, if any, as the new state.
 */
package com.prirero.android.eventlist.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.google.android.material.chip.Chip;
import com.prirero.android.helpers.TrHelper;

/**
 * Filter bar of the event list: a "testing" toggle, shown only while some events are still in
 * testing. The listener hears whether only those events should be shown.
 */
public class EventListFilterLayout extends LinearLayout {

    public interface OnFilterChangedListener {
        void onFilterChanged(boolean testingOnly);
    }

    private final Chip pendingFilterButton;
    @Nullable private OnFilterChangedListener listener;

    public EventListFilterLayout(Context context) {
        this(context, null);
    }

    public EventListFilterLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        pendingFilterButton = new Chip(context);
        pendingFilterButton.setCheckable(true);
        pendingFilterButton.setText(TrHelper.getInstance().findBundled("eventslist.filter.testing"));
        // The listener field is read on each change rather than captured, so a listener set after
        // construction still hears it; with none set the change is dropped.
        pendingFilterButton.setOnCheckedChangeListener((CompoundButton button, boolean checked) -> {
            if (listener != null) {
                listener.onFilterChanged(checked);
            }
        });
        addView(pendingFilterButton);
        // Runs after addView so the bar starts out GONE; the listener is still null here, so
        // nothing is reported.
        hidePendingFilterButton();
    }

    public void setListener(@Nullable OnFilterChangedListener listener) {
        this.listener = listener;
    }

    public void showPendingFilterButton() {
        pendingFilterButton.setVisibility(View.VISIBLE);
        // Both the chip and the bar must be made visible, since hiding sets both to GONE.
        setVisibility(View.VISIBLE);
    }

    /**
     * Hiding the toggle also lifts its filter.
     */
    public void hidePendingFilterButton() {
        // Unchecking a checked chip fires its change listener with false, so a set listener hears
        // that the filter is off before the bar disappears.
        pendingFilterButton.setChecked(false);
        pendingFilterButton.setVisibility(View.GONE);
        setVisibility(View.GONE);
    }
}
