/* Stand-in for the PSPDFKit PDF renderer (not available here): only the members the app calls. */
package com.pspdfkit.configuration.page;

public enum PageLayoutMode { SINGLE, DOUBLE, AUTO }
