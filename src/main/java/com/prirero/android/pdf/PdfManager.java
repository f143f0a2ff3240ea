/*
 * Gives one shared entry point for showing a document as a PDF. It keeps no state and hands each
 * request to the PdfHandler singleton, which runs the load and the navigation.
 */
package com.prirero.android.pdf;

import com.prirero.android.models.navdoc.DocumentNavDoc;
import com.prirero.android.pdf.handler.PdfHandler;

public class PdfManager {

    private PdfManager() {

    }

    public static PdfManager getInstance() {
        return PdfManagerSingleton.INSTANCE;
    }

    public void showPdfFragment(DocumentNavDoc navDoc) {
        PdfHandler.getInstance().onPdfRequest(navDoc);
    }

    /**
     * INSTANCE is created the first time getInstance runs, when the JVM initialises this holder
     * class.
     */
    private static class PdfManagerSingleton {
        private static final PdfManager INSTANCE = new PdfManager();
    }

}
