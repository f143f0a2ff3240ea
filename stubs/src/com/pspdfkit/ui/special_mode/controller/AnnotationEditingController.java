/* Stand-in for the PSPDFKit PDF renderer (not available here): only the members the app calls. */
package com.pspdfkit.ui.special_mode.controller;

/** Handed to toolbars and inspectors while its mode is active. */
public interface AnnotationEditingController {
}
