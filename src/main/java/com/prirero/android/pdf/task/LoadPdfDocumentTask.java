package com.prirero.android.pdf.task;

import androidx.annotation.NonNull;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.UrlLoader;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.helpers.FileHelper;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.models.navdoc.DocumentNavDoc;
import com.prirero.android.utils.RenderValues;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.nio.charset.StandardCharsets;

/**
 * Gets the PDF file of a document nav doc. The file is downloaded once into the cache directory,
 * named after its title and URL; later requests for the same document use the cached file.
 */
public class LoadPdfDocumentTask extends AsyncTask<DocumentNavDoc, Void, File> {

    static final String CACHE_FOLDER = "pdf";

    private final LoadPdfCallback callback;

    public LoadPdfDocumentTask(@NonNull LoadPdfCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        callback.onPdfLoading();
    }

    @Override
    protected File doInBackground(DocumentNavDoc... navDocs) throws Exception {
        final String url = MustacheHelper.execute(navDocs[0].getUrl(), new RenderValues());
        if (url == null || url.isEmpty()) throw new IOException("The document has no url");

        final File folder = new File(PrireRoApplication.getInstance().getCacheDir(), CACHE_FOLDER);
        final File pdfFile = new File(folder, cacheName(navDocs[0].getTitle(), url));
        if (pdfFile.isFile() && pdfFile.length() > 0) {
            return pdfFile;
        }

        // Written under a temporary name first, so a broken download is never taken for a cached
        // file.
        folder.mkdirs();
        final File download = FileHelper.createCacheDirFile(new UrlLoader(url).getInputStream(),
                CACHE_FOLDER + "/" + pdfFile.getName() + ".part", PrireRoApplication.getInstance());
        FileHelper.validate(download);
        if (!download.renameTo(pdfFile)) throw new IOException("Unable to store " + pdfFile);
        return pdfFile;
    }

    @Override
    protected void onSuccess(File pdfFile) {
        callback.onPdfLoaded(pdfFile);
    }

    @Override
    protected void onError(Throwable error) {
        callback.onPdfLoadingError(error);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        final boolean cancelled = super.cancel(mayInterruptIfRunning);
        if (cancelled) callback.onPdfLoadingCanceled();
        return cancelled;
    }

    /**
     * The document's title (letters, digits, spaces) and a hash of its URL, e.g.
     * "Sample slides-5c58bfff.pdf".
     */
    private static String cacheName(String title, String url) throws Exception {
        final byte[] digest = MessageDigest.getInstance("SHA-1").digest(url.getBytes(StandardCharsets.UTF_8));
        final String name = title == null ? "" : title.replaceAll("[^\\p{L}\\p{N} ]", "").trim();
        return (name.isEmpty() ? "document" : name) + "-" + String.format("%040x", new BigInteger(1, digest)).substring(0, 8) + ".pdf";
    }

    /**
     * Receives the outcome of a load on the main thread.
     */
    public interface LoadPdfCallback extends LoadPdfCallbackDefaults {
    }
}
