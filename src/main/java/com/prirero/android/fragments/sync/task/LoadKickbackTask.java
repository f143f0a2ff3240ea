package com.prirero.android.fragments.sync.task;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.api.RemoteUrlLoader;
import com.prirero.android.api.exceptions.DatabaseOperationException;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.utils.ObjectMapperFactory;

import java.io.IOException;
import java.util.Map;

import okhttp3.Response;

import timber.log.Timber;

/**
 * Loads the kickbacks of the active event: the documents its node hands over at activation
 * (replication settings, the activated person), stored in the event database before replication
 * starts.
 */
public class LoadKickbackTask extends SimpleTask<Void> {

    @Override
    @SuppressWarnings("unchecked")
    protected void doInBackground() throws Exception {
        final PrireRoEvent event = PrireRoApplication.getInstance().getActiveEvent();
        if (event == null) {
            return;
        }
        final ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();
        final Response response = new RemoteUrlLoader(PrireRoApi.getKickbacksUrl(event),
                NetworkHelper.getServerAuthHeaders(event)).get();
        if (!response.isSuccessful()) {
            throw new IOException("Unable to load kickbacks: HTTP " + response.code());
        }
        final JsonNode reply = mapper.readTree(response.body().string());
        final PrireRoDatabase database = event.getEventDatabase();
        for (JsonNode doc : reply.path("docs")) {
            try {
                database.create(mapper.convertValue(doc, Map.class));
            } catch (DatabaseOperationException e) {
                // Kept from an earlier activation of the person: replication brings its updates.
                Timber.v(e);
            }
        }
    }
}
