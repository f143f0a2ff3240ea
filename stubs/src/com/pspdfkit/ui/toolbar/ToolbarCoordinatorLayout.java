/* Stand-in for the PSPDFKit PDF renderer (not available here): only the members the app calls. */
package com.pspdfkit.ui.toolbar;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** Shows one contextual toolbar at a time, at the bottom of the document. */
public class ToolbarCoordinatorLayout extends FrameLayout {
    private ContextualToolbar<?> displayed;

    public ToolbarCoordinatorLayout(Context context) {
        super(context);
    }

    public void displayContextualToolbar(ContextualToolbar<?> toolbar, boolean animate) {
        removeContextualToolbar(animate);
        if (toolbar.getParent() != null) ((ViewGroup) toolbar.getParent()).removeView(toolbar);
        addView(toolbar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        displayed = toolbar;
    }

    public void removeContextualToolbar(boolean animate) {
        if (displayed != null) removeView(displayed);
        displayed = null;
    }

    public boolean isDisplayingContextualToolbar() {
        return displayed != null;
    }
}
