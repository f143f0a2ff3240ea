/* Stand-in for the PSPDFKit PDF renderer (not available here): only the members the app calls. */
package com.pspdfkit.ui.inspector.annotation;

import android.content.Context;

import com.pspdfkit.ui.inspector.PropertyInspectorCoordinatorLayout;
import com.pspdfkit.ui.special_mode.controller.AnnotationEditingController;

/**
 * Only stores the controller and draws nothing, while the real one shows property inspectors in
 * the coordinator.
 */
public class DefaultAnnotationEditingInspectorController implements AnnotationEditingInspectorController {
    private final PropertyInspectorCoordinatorLayout coordinator;
    private AnnotationEditingController controller;

    public DefaultAnnotationEditingInspectorController(Context context, PropertyInspectorCoordinatorLayout coordinator) {
        this.coordinator = coordinator;
    }

    @Override
    public void bindAnnotationEditingController(AnnotationEditingController controller) {
        this.controller = controller;
    }

    @Override
    public void unbindAnnotationEditingController() {
        controller = null;
    }
}
