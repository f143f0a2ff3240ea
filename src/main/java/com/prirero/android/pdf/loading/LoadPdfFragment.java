/*
 * Shows a non-cancelable loading dialog while a background task loads the PDF of the document
 * passed in its arguments, and reports the result to the shared PdfHandler. Callers build the
 * arguments with newBundleWithNavDoc; onCreate reads them back, and onStart starts the task once.
 * The task's success or error callback dismisses the dialog. onDismiss tells the handler that
 * loading ended and cancels the task unless a callback has already run.
 */
package com.prirero.android.pdf.loading;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.fragment.app.DialogFragment;

import com.prirero.android.R;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.models.navdoc.DocumentNavDoc;
import com.prirero.android.pdf.handler.PdfHandler;
import com.prirero.android.pdf.task.LoadPdfDocumentTask;

import java.io.File;

public class LoadPdfFragment extends DialogFragment implements LoadPdfDocumentTask.LoadPdfCallback {

    /**
     * newBundleWithNavDoc and onCreate both use this key, so the document written into the bundle
     * is the one read back.
     */
    private static String NAV_DOC_ARG = "nav_doc_arg";
    private LoadPdfDocumentTask loadPdfDocumentTask;
    private PdfHandler pdfHandler;
    /**
     * Stays true until a task callback clears it, so any other dismissal cancels the still-running
     * task in onDismiss.
     */
    private boolean shouldCancel;
    private boolean loadStarted;
    private DocumentNavDoc navDocument;

    public LoadPdfFragment() {
        loadPdfDocumentTask = new LoadPdfDocumentTask(this);
        pdfHandler = PdfHandler.getInstance();
        shouldCancel = true;
    }

    public static Bundle newBundleWithNavDoc(@NonNull DocumentNavDoc navDocument) {
        // Fails early here so the missing document is not found later in onCreate.
        if (navDocument == null) {
            throw new RuntimeException("NavDocument is NULL!");
        }

        Bundle args = new Bundle();
        args.putSerializable(NAV_DOC_ARG, navDocument);
        return args;
    }

    public void cancelPdfLoading() {
        loadPdfDocumentTask.cancel(true);
    }

    @VisibleForTesting
    public void loadPdf() {
        loadPdfDocumentTask.execute(navDocument);
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside touches cannot close the dialog, so only the task callbacks
        // dismiss it.
        setCancelable(false);

        // The arguments must come from newBundleWithNavDoc, or this lookup finds no document.
        navDocument = (DocumentNavDoc) getArguments().getSerializable(NAV_DOC_ARG);

        if (navDocument == null) {
            throw new RuntimeException("NavDocument is NULL!");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_load_pdf, container, false);
    }


    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on every dismissal, whether after success, after an error or for any other reason.
        pdfHandler.onPdfLoadingEnded();
        if (shouldCancel) {
            cancelPdfLoading();
        }
    }

    @Override
    public void onPdfLoaded(File loadedPdfFile) {
        pdfHandler.onPdfLoaded(loadedPdfFile);
        // Cleared before the dismiss, which calls onDismiss; otherwise the finished load would be
        // cancelled there. The load may end while the app is in the background, after its state
        // was saved.
        shouldCancel = false;
        dismissAllowingStateLoss();
    }

    @Override
    public void onPdfLoadingError(Throwable throwable) {
        // The user sees only this message, looked up by key; the throwable is not shown.
        String errorMessage = TrHelper.getInstance().findBundled("document_nav.document_loading_error");
        Toast.makeText(requireContext(), errorMessage, Toast.LENGTH_LONG).show();
        // Cleared for the same reason as in onPdfLoaded: the task has already ended.
        shouldCancel = false;
        dismissAllowingStateLoss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The one task runs only on the first start.
        if (!loadStarted) {
            loadStarted = true;
            loadPdf();
        }
    }
}
