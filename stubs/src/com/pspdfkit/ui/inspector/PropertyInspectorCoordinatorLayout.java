/* Stand-in for the PSPDFKit PDF renderer (not available here): only the members the app calls. */
package com.pspdfkit.ui.inspector;

import android.content.Context;
import android.widget.FrameLayout;

/** Holds the property inspector of the annotation in work (nothing to inspect here). */
public class PropertyInspectorCoordinatorLayout extends FrameLayout {
    public PropertyInspectorCoordinatorLayout(Context context) {
        super(context);
    }
}
