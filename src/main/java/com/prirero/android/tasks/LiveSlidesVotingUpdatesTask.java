package com.prirero.android.tasks;

import com.prirero.android.api.UrlLoader;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.dto.LiveSlidesInfo;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.RenderValues;

import java.io.InputStream;

import timber.log.Timber;

/**
 * Asks the node for the live state of a slides session (LiveSlidesInfo) every refresh interval
 * until cancelled, and hands each answer to onNewInfo on the main thread. A failed request is
 * logged and the next one follows.
 */
public abstract class LiveSlidesVotingUpdatesTask extends AsyncTask<String, LiveSlidesInfo, Void> {

    private static final int DEFAULT_INTERVAL_SECONDS = 5;

    private final long intervalMillis;

    /**
     * @param refreshInterval seconds between two requests; 0 or less gives the default.
     */
    public LiveSlidesVotingUpdatesTask(int refreshInterval) {
        intervalMillis = 1000L * (refreshInterval > 0 ? refreshInterval : DEFAULT_INTERVAL_SECONDS);
    }

    public abstract void onNewInfo(LiveSlidesInfo info);

    @Override
    protected Void doInBackground(String... urls) throws Exception {
        final String url = MustacheHelper.execute(urls[0], new RenderValues());
        while (!isCancelled()) {
            try (InputStream in = new UrlLoader(url).getInputStream()) {
                publishProgress(ObjectMapperFactory.getObjectMapper().readValue(in, LiveSlidesInfo.class));
            } catch (Exception e) {
                Timber.w(e, "Unable to get the live slides state from %s", url);
            }
            Thread.sleep(intervalMillis);
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(LiveSlidesInfo... infos) {
        onNewInfo(infos[0]);
    }
}
