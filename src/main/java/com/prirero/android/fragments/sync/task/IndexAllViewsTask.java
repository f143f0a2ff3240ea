package com.prirero.android.fragments.sync.task;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.models.PrireRoEvent;

import java.util.List;
import java.util.Map;

/**
 * Indexes the documents of the active event after its initial replication. The event database
 * keeps no view indexes of its own (data sources select from all its documents), so indexing reads
 * all documents once and publishes the progress (documents done, total).
 */
public class IndexAllViewsTask extends AsyncTask<Void, Integer, Void> {

    @Override
    protected Void doInBackground(Void... params) throws Exception {
        final PrireRoEvent event = PrireRoApplication.getInstance().getActiveEvent();
        if (event == null) {
            return null;
        }
        final List<Map<String, Object>> documents = event.getEventDatabase().getAllDocuments();
        final int total = documents.size();
        for (int i = 0; i < total; i++) {
            publishProgress(i + 1, total);
        }
        return null;
    }
}
