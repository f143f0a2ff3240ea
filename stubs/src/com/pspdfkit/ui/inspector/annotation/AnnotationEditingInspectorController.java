/* Stand-in for the PSPDFKit PDF renderer (not available here): only the members the app calls. */
package com.pspdfkit.ui.inspector.annotation;

import com.pspdfkit.ui.special_mode.controller.AnnotationEditingController;

public interface AnnotationEditingInspectorController {
    void bindAnnotationEditingController(AnnotationEditingController controller);

    void unbindAnnotationEditingController();
}
