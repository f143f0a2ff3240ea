/*
 * Builds a horizontal row of equal-width segments in which one is drawn as selected. addButton
 * only creates a segment and records it in the shared buttons list; nothing appears until
 * displayButtons rebuilds the row from that list and selects the first segment. Each segment
 * paints its own background from its tint, so changing the selection means redrawing every
 * segment, which select does by walking the outer list.
 */
package com.prirero.android.ui.elements;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.Themer;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of segments of which one is selected at a time. Segments take the theme's
 * "segmented_control" colours ("tint_color" for the selected background and the borders).
 */
public class SegmentedControl extends LinearLayout {

    private final List<SegmentedButton> buttons = new ArrayList<>();

    public SegmentedControl(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public SegmentedControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * A null theme passes null as the colour text, with Themer's primary colour given as the
     * fallback.
     */
    public SegmentedButton addButton(String title, JsonNode theme) {
        final int tint = ThemeHelper.getInstance().parseColor(
                theme == null ? null : theme.path("segmented_control").path("tint_color").asText(), Themer.getColorPrimary());
        final SegmentedButton button = new SegmentedButton(getContext(), title, tint);
        buttons.add(button);
        return button;
    }

    /**
     * Lays the segments out, the first one selected.
     */
    public void displayButtons() {
        // Clearing first lets displayButtons run again after more addButton calls without showing
        // a segment twice.
        removeAllViews();
        for (SegmentedButton button : buttons) {
            // Width 0 with weight 1 splits the row evenly, so three segments in a 300 px row get
            // about 100 px each.
            addView(button, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        if (!buttons.isEmpty()) buttons.get(0).select();
    }

    /**
     * One segment of the control.
     */
    public class SegmentedButton extends AppCompatTextView {
        private final int tint;

        SegmentedButton(Context context, String title, int tint) {
            super(context);
            this.tint = tint;
            setText(title);
            setGravity(Gravity.CENTER);
            setPadding(24, 0, 24, 0);
            setClickable(true);
            // A new segment starts unselected, so it already has its tinted border and text before
            // any select call.
            show(false);
        }

        /**
         * Selects this segment and unselects the others.
         */
        public void select() {
            // Identity comparison marks this segment as the one selected, so selecting it again
            // keeps it selected instead of toggling it.
            for (SegmentedButton button : buttons) {
                button.show(button == this);
            }
        }

        /**
         * Each call makes a new drawable: a 2 px border in the tint, filled with the tint when
         * selected and transparent otherwise; the text is white on the filled segment and tinted
         * on the others.
         */
        private void show(boolean selected) {
            setSelected(selected);
            final GradientDrawable background = new GradientDrawable();
            background.setStroke(2, tint);
            background.setColor(selected ? tint : Color.TRANSPARENT);
            setBackground(background);
            setTextColor(ColorStateList.valueOf(selected ? Color.WHITE : tint));
        }
    }
}
