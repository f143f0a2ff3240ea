/* Stand-in for the PSPDFKit PDF renderer (not available here): only the members the app calls. */
package com.pspdfkit.document.providers;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/** Where the bytes of a document come from. */
public interface DataProvider {
    InputStream openStream(Context context) throws IOException;

    String getTitle();
}
