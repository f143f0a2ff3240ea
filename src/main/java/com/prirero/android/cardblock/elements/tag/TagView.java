/*
 * A single-line, centred text chip drawn on one rounded GradientDrawable. The two setters change
 * that drawable's fill and its 1 dp stroke, so colours can change after creation without a new
 * background.
 */
package com.prirero.android.cardblock.elements.tag;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.prirero.android.utils.ScreenUtils;

/**
 * A rounded tag (chip) with its own fill and stroke colours.
 */
public class TagView extends AppCompatTextView {

    private final GradientDrawable background = new GradientDrawable();

    public TagView(Context context) {
        super(context);
        // Padding is 12 dp left and right and 6 dp top and bottom, converted to pixels for this
        // screen.
        int horizontal = ScreenUtils.pxFromDp(context, 12);
        int vertical = ScreenUtils.pxFromDp(context, 6);
        setPadding(horizontal, vertical, horizontal, vertical);
        setGravity(Gravity.CENTER);
        setSingleLine(true);
        background.setCornerRadius(ScreenUtils.pxFromDp(context, 16));
        setBackground(background);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Side margins are 4 dp, and the vertical margins reuse the 6 dp padding value; these are
        // LinearLayout params, so they suit a LinearLayout parent.
        params.setMargins(ScreenUtils.pxFromDp(context, 4), vertical, ScreenUtils.pxFromDp(context, 4), vertical);
        setLayoutParams(params);
    }

    public void setTagBackgroundColor(int color) {
        background.setColor(color);
    }

    public void setTagStrokeColor(int color) {
        background.setStroke(ScreenUtils.pxFromDp(getContext(), 1), color);
    }
}
