/*
 * A PDF is opened in two steps: a request starts loading a document, and the loaded file is
 * reported back.
 */
package com.prirero.android.pdf.handler;

import androidx.annotation.NonNull;

import com.prirero.android.models.navdoc.DocumentNavDoc;

import java.io.File;

public interface PdfCallback {

    void onPdfRequest(@NonNull DocumentNavDoc navDocument);

    void onPdfLoaded(File pdfFile);
}
