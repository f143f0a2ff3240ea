/*
 * Base class for scrollable nav fragments whose nav doc has filter settings. It adds a filter menu
 * item, keeps one FiltersDocument per nav doc in the active event's settings database, and applies
 * it to the view. Tapping the item loads the stored document in the background and opens
 * FilterFragment with it; if none is stored, it asks loadAndBuildFiltersChoices to build one and
 * marks openFiltersWhenBuilt so the filter screen opens once it is built.
 * loadAndBuildFiltersChoices renders possible choices from the filter settings and rows,
 * reconciles them with the stored document, updates the menu icon and filters the view. onStop
 * cancels a pending tap check.
 */
package com.prirero.android.fragments;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.snackbar.Snackbar;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.KeyValueDb;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.Filter;
import com.prirero.android.models.FilterSettings;
import com.prirero.android.models.FiltersDocument;
import com.prirero.android.models.navdoc.SearchableAndFilterableNavDoc;
import com.prirero.android.ui.inflaters.rowinfo.BaseRowInfo;
import com.prirero.android.ui.views.FilterableFragmentView;
import com.prirero.android.utils.RenderValues;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public abstract class FilterableNavFragment<ND extends SearchableAndFilterableNavDoc, V extends FilterableFragmentView<?, ?>> extends ScrollableNavFragment<ND, V> {

    protected MenuItem filtersMenuItem;
    protected FiltersDocument filtersDocument;
    protected SimpleTask checkFiltersDocTask;
    /**
     * Set true whenever the filter menu item is tapped.
     */
    protected boolean filterMenuClicked;
    /**
     * Set when a tap finds no stored document and reset in the build task's onSuccess, so one tap
     * opens the filter screen once, after the document exists.
     */
    private boolean openFiltersWhenBuilt;

    @Override
    public boolean providesOptionsMenu() {
        return true;
    }

    /**
     * A null filtersDocument is left out of the arguments; fullscreen is always false for this
     * navigation.
     */
    final void showFilterFragmentEventually() {
        Bundle args = FilterFragment.filterArgs(navDoc.getId(), filtersDocument);
        args.putBoolean("fullscreen", false);
        NavHostFragment.findNavController(this)
                       .navigate(R.id.to_fragment_filter, args);

    }

    /**
     * A null item is ignored; a non-null one is stored even when it ends up hidden, so later icon
     * updates can reach it.
     */
    protected final void addFiltersMenu(MenuItem filters) {
        if (filters == null) return;

        this.filtersMenuItem = filters;

        if (!shouldAddFilterMenu()) {
            filters.setVisible(false);
            return;
        }
        if (filtersDocument != null) {
            // The icon shows whether any choice is selected; it is set here only when a document
            // is already loaded, otherwise loadAndBuildFiltersChoices sets it later.
            filtersMenuItem.setIcon(filtersDocument.hasSelectedFilters() ? R.drawable.ic_filter_selected : R.drawable.ic_filter_unselected);
            Themer.themeMenuItemIcon(filtersMenuItem);
        }

        filters.setOnMenuItemClickListener((item) -> {
            filterMenuClicked = true;
            checkFiltersDocTask = new SimpleTask() {
                @Override
                protected void doInBackground() throws IOException {
                    // The in-memory document is reused; the database is read only when none is
                    // held yet, and a KeyValueDbException leaves the field null.
                    if (filtersDocument == null) {
                        KeyValueDb eventSettingsDb = PrireRoApplication.getInstance().getActiveEvent().getEventSettingsDb();
                        try {
                            filtersDocument = eventSettingsDb.get(FiltersDocument.generateFilterId(navDoc), FiltersDocument.class);
                        } catch (KeyValueDb.KeyValueDbException e) {
                            // None saved yet: onSuccess builds it
                        }
                    }
                }

                @Override
                protected void onSuccess() {
                    if (filtersDocument != null) {
                        showFilterFragmentEventually();
                    } else {
                        // No saved filters for this nav doc yet, build them, then open them
                        openFiltersWhenBuilt = true;
                        // Rows are null here, so in renderedFilters only settings with predefined
                        // values get choices; the others get an empty choice list.
                        loadAndBuildFiltersChoices(true, null);
                    }
                }
            };
            checkFiltersDocTask.execute();
            return true;
        });
    }

    /**
     * Returns without work when the nav doc has no id or no filter settings. With showFilters true
     * and no selected choice, the view is left unfiltered.
     */
    protected void loadAndBuildFiltersChoices(boolean showFilters, List<? extends BaseRowInfo> items) {
        if (navDoc.getId() == null || navDoc.getFilterSettings() == null) {
            return;
        }

        AsyncTask<Void, Void, FiltersDocument> task = new AsyncTask<Void, Void, FiltersDocument>() {

            @Override
            protected FiltersDocument doInBackground(Void... voids) throws IOException {
                KeyValueDb db = PrireRoApplication.getInstance().getActiveEvent().getEventSettingsDb();
                String id = FiltersDocument.generateFilterId(navDoc);
                ArrayList<Filter> possibleFilters = renderedFilters(navDoc.getFilterSettings(), items);
                FiltersDocument filtersDocument;
                try {
                    filtersDocument = db.get(id, FiltersDocument.class);
                    // List equality compares filters element by element. Selected choices are
                    // cleared when they differ because they are positions in the old choices; e.g.
                    // choices [a, b] becoming [a, b, c] drops the saved selection.
                    if (!possibleFilters.equals(filtersDocument.getAvailableFilters())) {
                        // Rows changed and we need to recalculate choices
                        filtersDocument.setAvailableFilters(possibleFilters);
                        filtersDocument.setSelectedFilterChoices(null);
                    }
                } catch (KeyValueDb.KeyValueDbException e) {
                    // Filter document has not been created yet
                    Timber.i(e, "Filter doc doesn't exist yet, create a new one for " + navDoc.getId());
                    // A new document starts with no selected choices and is stored at once, so the
                    // next load finds it.
                    filtersDocument = new FiltersDocument();
                    filtersDocument.setId(FiltersDocument.generateFilterId(navDoc));
                    filtersDocument.setAvailableFilters(possibleFilters);

                    // Save document in DB
                    db.put(id, filtersDocument);
                }

                return filtersDocument;
            }

            @Override
            protected void onSuccess(FiltersDocument filtersDocument) {
                // The field is replaced by the loaded or built document, overwriting any earlier
                // one.
                FilterableNavFragment.this.filtersDocument = filtersDocument;

                if (FilterableNavFragment.this.filtersMenuItem != null) {
                    filtersMenuItem.setIcon(filtersDocument.hasSelectedFilters() ? R.drawable.ic_filter_selected : R.drawable.ic_filter_unselected);
                    Themer.themeMenuItemIcon(filtersMenuItem);
                }

                // When opening was requested by a tap, the filter screen opens and filtering the
                // view is skipped.
                if (openFiltersWhenBuilt) {
                    openFiltersWhenBuilt = false;
                    showFilterFragmentEventually();
                    return;
                }
                // When showFilters is false, filter is called even with nothing selected, so the
                // view is reset to the document's state.
                if (showFilters && !FilterableNavFragment.this.filtersDocument.hasSelectedFilters()) {
                    return;
                }
                if (navView != null) {
                    if (FilterableNavFragment.this.filtersDocument.hasSelectedFilters()) {
                        navView.displaySnackbar(getTrHelper().find("filters.applying_filters"), Snackbar.LENGTH_LONG);
                    }
                    navView.filter(FilterableNavFragment.this.filtersDocument);
                }
            }

            @Override
            protected void onError(Throwable throwable) {
                Timber.e(throwable, "Error at loading filter for doc: " + navDoc.getId());
                // On error the field gets an empty document with the right id, so later taps open
                // the filter screen without reading the database.
                filtersDocument = new FiltersDocument();
                filtersDocument.setId(FiltersDocument.generateFilterId(navDoc));
            }
        };

        task.execute();
    }

    @Override
    public void onStop() {
        // Only the tap check task is kept in a field; it is cancelled here before the base onStop
        // runs.
        if (checkFiltersDocTask != null) {
            checkFiltersDocTask.cancel(true);
        }
        super.onStop();
    }

    /**
     * Settings marked reset produce no filter, and titles render with empty RenderValues. Choices
     * are the predefined values if any, otherwise the union of each row's rendered values without
     * duplicates, then sorted case-insensitively. E.g. rows giving [b, A] and [A, c] add [b, A]
     * then only [c], giving [A, b, c].
     */
    protected ArrayList<Filter> renderedFilters(List<FilterSettings> filterSettings, List<? extends BaseRowInfo> rows) {
        ArrayList<Filter> filters = new ArrayList<>(filterSettings.size());
        ArrayList<String> filtersChoices;
        for (FilterSettings settings : filterSettings) {
            if (settings.isReset()) {
                continue;
            }
            Filter filter = new Filter();
            filter.setTitle(MustacheHelper.execute(settings.getTitleTemplate(), new RenderValues()));
            filter.setCollapsed(settings.isCollapsed());
            filtersChoices = new ArrayList<>();
            if (settings.getPredefinedValues().isEmpty()) {
                if (rows != null) {
                    for (BaseRowInfo row : rows) {
                        //in case there are rows with several choices, we have to prevent duplicates
                        List<String> choices = settings.getRenderedFilterChoiceValuesForRow(row.rawData);
                        // Duplicates are matched by exact string, so "a" and "A" are both kept.
                        choices.removeAll(filtersChoices);
                        filtersChoices.addAll(choices);
                    }
                }
            } else {
                filtersChoices.addAll(settings.getPredefinedValues());
            }
            Collections.sort(filtersChoices, String.CASE_INSENSITIVE_ORDER);
            filter.setChoicesName(filtersChoices);
            filters.add(filter);
        }

        return filters;
    }

    /**
     * The menu appears only for a non-null nav doc with an id and at least one filter setting,
     * even if every setting is marked reset.
     */
    protected boolean shouldAddFilterMenu() {
        return navDoc != null
                && navDoc.getFilterSettings() != null
                && navDoc.getFilterSettings().size() > 0
                && navDoc.getId() != null;
    }

    /**
     * Search is offered only when the nav doc is present and marked searchable.
     */
    protected boolean shouldDisplaySearch() {
        return navDoc != null && navDoc.isSearchable();
    }
}
