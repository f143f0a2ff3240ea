package com.prirero.android.tasks;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.models.PrireRoEvent;

import java.util.Map;

/**
 * Reads every nav document ("nav_..." ids) of the active event into the application's nav cache,
 * so that opening a nav by id needs no database read.
 */
public class FetchAllNavsTask extends SimpleTask<Void> {

    @Override
    protected void doInBackground() {
        PrireRoApplication app = PrireRoApplication.getInstance();
        PrireRoEvent event = app.getActiveEvent();
        if (event == null) {
            return;
        }
        for (Map<String, Object> document : event.getEventDatabase().getAllDocuments()) {
            Object id = document.get("_id");
            if (id instanceof String && ((String) id).startsWith("nav_")) {
                app.getAllNavs().put((String) id, document);
            }
        }
    }
}
