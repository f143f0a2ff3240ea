/*
 * Stacks three children in a FrameLayout in the order they are added, so each later one draws on
 * top of the earlier ones. The image fills the width and takes its height from its content, the
 * indeterminate progress bar sits centred, and the translucent white overlay covers everything.
 * The progress bar and overlay both start GONE and are switched by callers through the getters.
 */
package com.prirero.android.notes.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.prirero.android.helpers.TrHelper;

/**
 * An image element of a note: the image, a progress bar while it loads, and an overlay shown
 * while its menu is open. It takes focus, so the delete key can remove it.
 */
public class NoteImageView extends FrameLayout {

    private final ImageView image;
    private final ProgressBar progressBar;
    private final View highlightOverlay;

    public NoteImageView(Context context) {
        super(context);
        setFocusable(true);
        // Focusable in touch mode, so a tap can give the image focus, not only keyboard
        // navigation.
        setFocusableInTouchMode(true);
        // The spoken label comes from the translation key "note_nav.image".
        setContentDescription(TrHelper.getInstance().find("note_nav.image"));

        image = new ImageView(context);
        // adjustViewBounds together with a WRAP_CONTENT height keeps the view at the image's
        // aspect ratio. For example, a 1000x500 image shown 400 px wide ends up about 200 px tall.
        image.setAdjustViewBounds(true);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(image, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(GONE);
        addView(progressBar, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        highlightOverlay = new View(context);
        highlightOverlay.setBackgroundColor(Color.WHITE);
        // At 0.4 alpha the white overlay lightens the image beneath it instead of hiding it.
        highlightOverlay.setAlpha(0.4f);
        highlightOverlay.setVisibility(GONE);
        addView(highlightOverlay, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public ImageView getImage() {
        return image;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public View getHighlightOverlay() {
        return highlightOverlay;
    }
}
