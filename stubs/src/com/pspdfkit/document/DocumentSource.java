/* Stand-in for the PSPDFKit PDF renderer (not available here): only the members the app calls. */
package com.pspdfkit.document;

import com.pspdfkit.document.providers.DataProvider;

public class DocumentSource {
    private final DataProvider dataProvider;

    public DocumentSource(DataProvider dataProvider) {
        this.dataProvider = dataProvider;
    }

    public DataProvider getDataProvider() {
        return dataProvider;
    }
}
