/* Stand-in for the PSPDFKit PDF renderer (not available here): only the members the app calls. */
package com.pspdfkit.document;

/** An opened document: its source and its number of pages. */
public class PdfDocument {
    private final DocumentSource source;
    private final int pageCount;

    public PdfDocument(DocumentSource source, int pageCount) {
        this.source = source;
        this.pageCount = pageCount;
    }

    public DocumentSource getDocumentSource() {
        return source;
    }

    public int getPageCount() {
        return pageCount;
    }
}
