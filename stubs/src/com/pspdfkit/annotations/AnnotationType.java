/* Stand-in for the PSPDFKit PDF renderer (not available here): only the members the app calls. */
package com.pspdfkit.annotations;

public enum AnnotationType { HIGHLIGHT, NOTE }
