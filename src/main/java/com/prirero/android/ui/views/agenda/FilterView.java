/*
 * A rounded tag whose look follows its selected state. redraw paints a thin border in the tag
 * colour, fills the tag with that colour only when it is selected, and picks the matching text
 * colour. Each setter and setSelected redraw at once. animateCheckedAndInvoke changes the state
 * with a short colour fade and redraws when the fade ends.
 */
package com.prirero.android.ui.views.agenda;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

/**
 * A tag of the agenda filters: outlined when not selected, filled with its colour when selected.
 */
public class FilterView extends AppCompatTextView {

    private static final long ANIMATION_DURATION_MS = 150;

    private final GradientDrawable background = new GradientDrawable();
    private int defaultTextColor = Color.DKGRAY;
    private int selectedTextColor = Color.WHITE;
    private int color = Color.GRAY;

    public FilterView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        // Sizes are in dp multiplied by the screen density: at density 2 the padding is 24 by 12
        // pixels and the corner radius is 32.
        setPadding((int) (12 * density), (int) (6 * density), (int) (12 * density), (int) (6 * density));
        setGravity(Gravity.CENTER);
        background.setCornerRadius(16 * density);
        setBackground(background);
        redraw();
    }

    public void setDefaultTextColor(int defaultTextColor) {
        this.defaultTextColor = defaultTextColor;
        redraw();
    }

    public void setSelectedTextColor(int selectedTextColor) {
        this.selectedTextColor = selectedTextColor;
        redraw();
    }

    public void setColor(int color) {
        this.color = color;
        redraw();
    }

    private void redraw() {
        // The stroke is one dp wide, truncated to whole pixels, so at density 1.5 it is 1 pixel.
        background.setStroke((int) getResources().getDisplayMetrics().density, color);
        background.setColor(isSelected() ? color : Color.TRANSPARENT);
        setTextColor(isSelected() ? selectedTextColor : defaultTextColor);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        redraw();
    }

    /**
     * Fades the fill to the new state, then runs the callback (if any).
     */
    public void animateCheckedAndInvoke(boolean checked, @Nullable Runnable callback) {
        // Read before the state changes, so the fade starts from the fill that is currently shown.
        int from = isSelected() ? color : Color.TRANSPARENT;
        int to = checked ? color : Color.TRANSPARENT;
        // Calls the parent setter directly and skips the override's redraw, which would set the
        // final fill at once and hide the fade.
        super.setSelected(checked);
        // The text colour switches at once; only the fill fades.
        setTextColor(checked ? selectedTextColor : defaultTextColor);
        // ArgbEvaluator blends each channel, alpha included, so starting from transparent fades
        // the colour in. When from equals to, the animation still runs and the callback still
        // waits the full duration.
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), from, to);
        animator.setDuration(ANIMATION_DURATION_MS);
        animator.addUpdateListener(animation -> background.setColor((int) animation.getAnimatedValue()));
        animator.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                // Settles the final look from the current state and colours once the fade ends.
                redraw();
                if (callback != null) {
                    callback.run();
                }
            }
        });
        animator.start();
    }
}
