/* Stand-in for the PSPDFKit PDF renderer (not available here): only the members the app calls. */
package com.pspdfkit.ui.toolbar;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

/** A bar that names its mode while a controller is bound to it. */
public class ContextualToolbar<T> extends TextView {
    private T controller;

    public ContextualToolbar(Context context, String label) {
        super(context);
        setText(label);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.DKGRAY);
        setPadding(24, 24, 24, 24);
    }

    public void bindController(T controller) {
        this.controller = controller;
    }

    public void unbindController() {
        controller = null;
    }

    public T getController() {
        return controller;
    }
}
