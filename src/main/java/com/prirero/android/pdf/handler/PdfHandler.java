/*
 * Opening a PDF takes two navigation steps. A request stores the document and moves to the loading
 * screen. Once the file is loaded, onPdfLoaded moves to either the live-slides screen or the plain
 * PDF screen, chosen by the stored document's live-slides flag. A busy flag lets only one load run
 * at a time: onPdfRequest sets it, and it is cleared by onPdfLoaded, by onPdfLoadingEnded or when
 * no NavController is available. Each navigation step fetches the NavController again and does
 * nothing if there is none.
 */
package com.prirero.android.pdf.handler;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.navigation.NavController;

import com.prirero.android.R;
import com.prirero.android.helpers.FileHelper;
import com.prirero.android.models.navdoc.DocumentNavDoc;
import com.prirero.android.navigation.NavigationUtils;
import com.prirero.android.pdf.liveslides.LiveSlidesFragment;
import com.prirero.android.pdf.loading.LoadPdfFragment;
import com.prirero.android.pdf.showpdf.ShowPdfFragment;
import com.prirero.android.utils.PrireRoLog;

import java.io.File;

public class PdfHandler implements PdfCallback {

    /**
     * Document from the last accepted request. onPdfLoaded reads it to choose the target screen
     * and to build that screen's arguments.
     */
    private DocumentNavDoc navDocument;
    private boolean isPdfLoading;

    private PdfHandler() {
    }

    public static PdfHandler getInstance() {
        return PdfHandlerSingleton.INSTANCE;
    }

    @Override
    public void onPdfLoaded(File pdfFile) {
        // Cleared before navigating, so a new request is accepted even if no NavController is
        // found below.
        isPdfLoading = false;
        Uri pdfFileUri = FileHelper.getUriFromFile(pdfFile);
        if (navDocument.isLiveSlidesEnabled()) {
            commitLiveSlidesFragment(pdfFileUri);
        } else {
            commitShowPdfFragment(pdfFileUri);
        }
    }

    /**
     * Called when the loading screen closes, whatever the outcome, so the next request is accepted.
     */
    public void onPdfLoadingEnded() {
        isPdfLoading = false;
    }

    @Override
    public void onPdfRequest(@NonNull DocumentNavDoc navDocument) {
        // Only one load runs at a time. A request that arrives before the current load ends
        // is logged and dropped, and the stored navDocument is kept.
        if (!isPdfLoading) {
            if (navDocument == null) throw new RuntimeException("navDoc is null!");
            isPdfLoading = true;
            this.navDocument = navDocument;
            NavController navController = NavigationUtils.retrieveNavController();
            if (navController != null) {
                navController.navigate(R.id.to_fragment_pdf_loading,
                        LoadPdfFragment.newBundleWithNavDoc(navDocument));
            } else {
                // Without a NavController no loading screen opens, so nothing else would ever
                // clear the flag. Resetting it here stops every later request from being dropped.
                isPdfLoading = false;
            }
        } else {
            PrireRoLog.w(PdfHandler.class.getSimpleName(), "Loading a pdf, please wait...");
        }
    }

    private void commitShowPdfFragment(Uri pdfFileUri) {
        NavController navController = NavigationUtils.retrieveNavController();
        if (navController != null) {
            navController.navigate(R.id.to_fragment_pdf,
                    ShowPdfFragment.newBundleWithPdfFileUriAndNavDoc(pdfFileUri, navDocument));
        }
    }

    private void commitLiveSlidesFragment(Uri pdfFileUri) {
        NavController navController = NavigationUtils.retrieveNavController();
        if (navController != null) {
            navController.navigate(R.id.to_fragment_live_slides,
                    LiveSlidesFragment.newBundleWithPdfFileUriAndNavDoc(pdfFileUri, navDocument));
        }
    }

    private static class PdfHandlerSingleton {
        private static final PdfHandler INSTANCE = new PdfHandler();
    }
}
