/* Stand-in for the PSPDFKit PDF renderer (not available here): only the members the app calls. */
package com.pspdfkit.ui.inspector.annotation;

import android.content.Context;

import com.pspdfkit.ui.inspector.PropertyInspectorCoordinatorLayout;
import com.pspdfkit.ui.special_mode.controller.AnnotationCreationController;

/**
 * Only stores the controller and draws nothing, while the real one shows property inspectors in
 * the coordinator.
 */
public class DefaultAnnotationCreationInspectorController implements AnnotationCreationInspectorController {
    private final PropertyInspectorCoordinatorLayout coordinator;
    private AnnotationCreationController controller;

    public DefaultAnnotationCreationInspectorController(Context context, PropertyInspectorCoordinatorLayout coordinator) {
        this.coordinator = coordinator;
    }

    @Override
    public void bindAnnotationCreationController(AnnotationCreationController controller) {
        this.controller = controller;
    }

    @Override
    public void unbindAnnotationCreationController() {
        controller = null;
    }
}
