/* Stand-in for the PSPDFKit PDF renderer (not available here): only the members the app calls.
 * It renders no page: its view names the document shown and the page index. */
package com.pspdfkit.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pspdfkit.document.DocumentSource;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.listeners.DocumentListener;
import com.pspdfkit.ui.special_mode.controller.AnnotationCreationController;
import com.pspdfkit.ui.special_mode.manager.AnnotationManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the whole source into memory on the main thread and keeps only a page count and its
 * listeners, where the real fragment loads the document and draws its pages.
 */
public class PdfFragment extends Fragment {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?!s)");

    private DocumentSource source;
    private PdfDocument document;
    private int pageIndex;
    private TextView pageView;
    private AnnotationCreationController creationController;
    private final List<DocumentListener> documentListeners = new ArrayList<>();
    private final List<AnnotationManager.OnAnnotationCreationModeChangeListener> creationListeners = new ArrayList<>();
    private final List<AnnotationManager.OnAnnotationEditingModeChangeListener> editingListeners = new ArrayList<>();

    public PdfFragment() {
    }

    public void setCustomPdfSource(DocumentSource source) {
        this.source = source;
    }

    @Nullable
    public PdfDocument getDocument() {
        return document;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        pageView = new TextView(inflater.getContext());
        pageView.setTextColor(Color.BLACK);
        pageView.setTextSize(20);
        pageView.setGravity(Gravity.CENTER);
        root.addView(pageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loaded on a later main-loop pass, as the real renderer does, after listeners registered in onStart.
        view.post(this::loadDocument);
    }

    private void loadDocument() {
        if (source == null || getContext() == null) return;
        try (InputStream in = source.getDataProvider().openStream(requireContext())) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            String content = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
            if (!content.startsWith("%PDF")) throw new IllegalArgumentException("Not a PDF document");
            int pages = 0;
            // Counts raw "/Type /Page" markers rather than parsing the document as the real
            // renderer does, so markers inside compressed object streams go uncounted, and a count
            // of zero becomes one page.
            for (Matcher m = PAGE.matcher(content); m.find(); ) pages++;
            document = new PdfDocument(source, Math.max(pages, 1));
        } catch (Exception e) {
            if (pageView != null) pageView.setText(source.getDataProvider().getTitle() + "\n" + e.getMessage());
            for (DocumentListener l : new ArrayList<>(documentListeners)) l.onDocumentLoadFailed(e);
            return;
        }
        showPageLabel();
        for (DocumentListener l : new ArrayList<>(documentListeners)) l.onDocumentLoaded(document);
    }

    private void showPageLabel() {
        if (pageView != null && document != null) {
            pageView.setText(source.getDataProvider().getTitle() + "\npage " + (pageIndex + 1) + " of " + document.getPageCount());
        }
    }

    public int getPageIndex() {
        return pageIndex;
    }

    /**
     * The animated flag is ignored here, and only the text label changes.
     */
    public void setPageIndex(int pageIndex, boolean animated) {
        if (pageIndex < 0 || (document != null && pageIndex >= document.getPageCount())) return;
        this.pageIndex = pageIndex;
        showPageLabel();
        if (document != null) {
            for (DocumentListener l : new ArrayList<>(documentListeners)) l.onPageChanged(document, pageIndex);
        }
    }

    public void enterAnnotationCreationMode() {
        if (creationController != null) return;
        creationController = new AnnotationCreationController() { };
        for (AnnotationManager.OnAnnotationCreationModeChangeListener l : new ArrayList<>(creationListeners)) {
            l.onEnterAnnotationCreationMode(creationController);
        }
    }

    public void exitCurrentlyActiveMode() {
        if (creationController == null) return;
        AnnotationCreationController controller = creationController;
        creationController = null;
        for (AnnotationManager.OnAnnotationCreationModeChangeListener l : new ArrayList<>(creationListeners)) {
            l.onExitAnnotationCreationMode(controller);
        }
    }

    public void addOnAnnotationCreationModeChangeListener(@NonNull AnnotationManager.OnAnnotationCreationModeChangeListener listener) {
        creationListeners.add(listener);
    }

    public void removeOnAnnotationCreationModeChangeListener(@NonNull AnnotationManager.OnAnnotationCreationModeChangeListener listener) {
        creationListeners.remove(listener);
    }

    /**
     * Editing listeners are stored but never called, since this stub has no way to enter editing
     * mode.
     */
    public void addOnAnnotationEditingModeChangeListener(@NonNull AnnotationManager.OnAnnotationEditingModeChangeListener listener) {
        editingListeners.add(listener);
    }

    public void removeOnAnnotationEditingModeChangeListener(@NonNull AnnotationManager.OnAnnotationEditingModeChangeListener listener) {
        editingListeners.remove(listener);
    }

    public void addDocumentListener(@NonNull DocumentListener listener) {
        documentListeners.add(listener);
    }

    public void removeDocumentListener(@NonNull DocumentListener listener) {
        documentListeners.remove(listener);
    }
}
