/*
 * The search text is written into the data source's params. SourceLoader then loads the rows,
 * blocking on the background thread, and onSuccess hands them to the subclass's onDone.
 */
package com.prirero.android.tasks;

import com.fasterxml.jackson.core.type.TypeReference;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.models.DataSource;
import com.prirero.android.models.ds.SourceLoader;

import java.util.List;
import java.util.Map;

/**
 * Loads the rows of a data source for one search text (its "search" param) in the background.
 */
public abstract class SearchExecutor extends AsyncTask<String, Void, List<Map<String, Object>>> {

    private final DataSource dataSource;

    public SearchExecutor(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    protected List<Map<String, Object>> doInBackground(String... query) throws Exception {
        // The params map is changed in place and keeps the last search text; a data source without
        // params loads with no search text at all.
        if (dataSource.getParams() != null) {
            dataSource.getParams().put("search", query[0]);
        }
        return SourceLoader.forDataSource(dataSource, SearchExecutor.class.getSimpleName())
                .load(new TypeReference<List<Map<String, Object>>>() {
                })
                .blockingGet();
    }

    @Override
    protected void onSuccess(List<Map<String, Object>> result) {
        onDone(result);
    }

    protected abstract void onDone(List<Map<String, Object>> result);
}
