/*
 * Checks the document viewer against the back end. The nav document is opened, closed and opened
 * again, and the server's request log then shows a single download, so the second open comes from
 * the cache. A second test starts the same load, sends the app to the background while the load is
 * in progress, and checks that the loading dialog closes and that the document still opens
 * afterwards.
 */
package com.prirero.android.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import androidx.fragment.app.Fragment;

import com.prirero.android.ContentScreenTest;
import com.prirero.android.R;
import com.prirero.android.api.PrireRoUri;
import com.prirero.android.pdf.loading.LoadPdfFragment;
import com.prirero.android.pdf.showpdf.ShowPdfFragment;

import org.junit.Test;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

/** K1: a document is downloaded once, shown, and shown again from the cache. */
public class PdfManagerTest extends ContentScreenTest {

    @Test
    public void aDocumentIsDownloadedOnceAndShownTwice() throws Exception {
        ShowPdfFragment pdf = open("prirero://openNav?_id=nav_document", ShowPdfFragment.class);
        // The page indicator appears only once the document has been rendered.
        waitUntil(() -> shownText(pdf.requireView(), "page 1 of 5") != null);

        activity.getOnBackPressedDispatcher().onBackPressed();
        // The back press is handled asynchronously, so the test waits for the viewer to leave.
        waitUntil(() -> !(currentFragment() instanceof ShowPdfFragment));
        ShowPdfFragment again = open("prirero://openNav?_id=nav_document", ShowPdfFragment.class);
        waitUntil(() -> shownText(again.requireView(), "page 1 of 5") != null);
        assertNotNull(shownText(again.requireView(), "Sample slides"));

        int downloads = 0;
        RecordedRequest request;
        // takeRequest with no timeout returns null once the log is empty, so the loop drains every
        // request recorded since the server started.
        while ((request = backEnd.getServer().takeRequest(0, TimeUnit.SECONDS)) != null) {
            if (request.getPath().contains("/documents?id=document_sample")) downloads++;
        }
        // Exactly one download means the second open was served from the local cache.
        assertEquals(1, downloads);
    }

    @Test
    public void aDocumentThatLoadsWhileTheAppIsAwayClosesItsLoadingDialog() {
        // The nav function is run directly rather than through open(), so the loading dialog can
        // be seen before the viewer replaces it.
        PrireRoUri.parse("prirero://openNav?_id=nav_document").getFunction().execute(currentFragment());
        waitUntil(() -> loadingDialog() != null);

        controller.pause().stop();
        // Stopping the activity has to dismiss the loading dialog.
        waitUntil(() -> loadingDialog() == null);
        controller.start().resume();

        // After coming back, opening the document again still reaches the viewer.
        ShowPdfFragment pdf = open("prirero://openNav?_id=nav_document", ShowPdfFragment.class);
        waitUntil(() -> shownText(pdf.requireView(), "page 1 of 5") != null);
    }

    /**
     * Looks for a LoadPdfFragment among the nav host's child fragments, since that is where the
     * loading dialog is added. Returns null when there is none.
     */
    private Fragment loadingDialog() {
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof LoadPdfFragment).findFirst().orElse(null);
    }
}
