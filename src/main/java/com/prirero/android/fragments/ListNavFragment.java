/*
 * Shows a nav document's data source as a list that can be searched and filtered. onCreateView
 * builds a ListFragmentView. On the first show it calls loadData, which gets raw maps from the
 * doc's source loader, turns them into row infos with BaseRowsDataCalculator, and appends each
 * batch on the main thread; later views are refilled from rows kept from an earlier view. Each
 * batch is added to baseRowInfos and to the adapter, and then the filter choices and header
 * filters are rebuilt. The search text lives in searchQuery, survives recreation through saved
 * state and is sent to the list view on every change.
 */
package com.prirero.android.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.adapters.listviews.FilteringFinishedListener;
import com.prirero.android.appreload.BaseAppReloadReceiver;
import com.prirero.android.appreload.receivers.SimpleAppReloadReceiver;
import com.prirero.android.cardblock.elements.tag.TagView;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.helpers.Themer;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.models.FiltersDocument;
import com.prirero.android.models.ds.SourceConsumer;
import com.prirero.android.models.navdoc.DecoratedNavDoc;
import com.prirero.android.tasks.precalculaterows.BaseRowsDataCalculator;
import com.prirero.android.ui.inflaters.rowinfo.BaseRowInfo;
import com.prirero.android.ui.views.ListFragmentView;
import com.prirero.android.utils.ScreenUtils;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.analytics.AnalyticManager;
import com.prirero.android.utils.analytics.events.SearchEvent;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Also receives the end of each filtering pass, so it can show a placeholder when no row matches
 * the selected filters.
 */
public class ListNavFragment extends FilterableNavFragment<DecoratedNavDoc, ListFragmentView>
        implements FilteringFinishedListener {

    /**
     * Put before each header filter tag's text to form its content description, so a tag reading
     * "Today" is described as "header filter Today".
     */
    public static final String HEADER_FILTER_CONTENT_DESCRIPTION_PREFIX = "header filter ";
    /**
     * Largest width of the expanded search view in dp; initSearchView converts it to pixels for
     * the device density.
     */
    private static final int MAX_SEARCH_VIEW_WIDTH_DP = 200;

    /**
     * Shown and hidden as a whole by showHeaderFilters and hideHeaderFilters, while
     * headerFilterLayout holds the tag views themselves.
     */
    private LinearLayout headerFiltersContainer;
    private LinearLayout headerFilterLayout;

    private ListFragmentView listFragmentView;

    /**
     * Rows computed so far. They outlive the view, so onCreateView can refill a new adapter
     * without reloading the source. Null until the first non-empty batch arrives.
     */
    private List<BaseRowInfo> baseRowInfos;

    /**
     * Current search text, where an empty string means no search; onCreate restores it from saved
     * state or takes it from the nav doc.
     */
    private MenuItem searchMenuItem;
    private String searchQuery = "";
    private SearchView searchView;

    /**
     * The single header tag drawn as selected, or null before one is chosen; tags are compared by
     * their text because a rebuild creates new TagView objects.
     */
    private TagView selectedHeaderFilter;

    @Override
    protected @NonNull BaseAppReloadReceiver getAppReloadReceiver() {
        // Routes app reload broadcasts to onReloadTriggered, which reloads the source through a
        // ListNavSourceConsumer.
        return new SimpleAppReloadReceiver() {
            @Override
            protected void onReloadTriggered() {
                ListNavFragment.this.onReloadTriggered();
            }
        };
    }

    @Override
    protected void initAnalyticsTracking() {
        super.initAnalyticsTracking();
        analyticsNavEvent.setDs(navDoc.getDataSource());
    }

    /**
     * An empty batch is ignored, so baseRowInfos stays null until real rows arrive; otherwise the
     * batch is kept for later views and then shown.
     */
    private void addListSourceItems(List<BaseRowInfo> items, boolean isInitialLoading) {
        if (items.isEmpty()) {
            return;
        }

        if (baseRowInfos == null) {
            baseRowInfos = new ArrayList<>();
        }
        baseRowInfos.addAll(items);

        addListSourceItemsInAdapter(items, isInitialLoading);
    }

    /**
     * When onCreateView calls this, items is the kept baseRowInfos list itself, so the rows are
     * only added to the new adapter and not copied again.
     */
    private void addListSourceItemsInAdapter(List<BaseRowInfo> items, boolean isInitialLoading) {
        if (items.isEmpty()) {
            return;
        }

        listFragmentView.getAdapter().addAll(items);

        // Passes every row kept so far, not just this batch, so after batches of 20 and 30 rows
        // the filter choices are built from all 50.
        loadAndBuildFiltersChoices(isInitialLoading, baseRowInfos);

        listFragmentView.getAdapter().notifyDataSetChanged();
        // Should  be called after load data
        listFragmentView.initHeaderFilters();
    }

    private void headerFilterSelected(TagView tagView) {
        tagView.setTextColor(getResources().getColor(R.color.off_white));
        tagView.setTagBackgroundColor(Themer.getColorPrimary());
        tagView.setTagStrokeColor(Themer.getColorPrimary());
    }

    private void headerFilterUnselected(TagView tagView) {
        tagView.setTextColor(getResources().getColor(R.color.gray_dark));
        tagView.setTagBackgroundColor(getResources().getColor(R.color.gray_light));
        tagView.setTagStrokeColor(getResources().getColor(R.color.gray_light));
    }

    /**
     * The filter menu item found here is the one that showFilterMenuItem and
     * hideFilterMenuItemEventually later toggle.
     */
    private void initFiltersMenu(Menu menu) {
        MenuItem filtersMenuItem = menu.findItem(R.id.menu_filtering_trigger);
        addFiltersMenu(filtersMenuItem);
    }

    private void initSearchMenu(Menu menu) {
        final boolean shouldDisplaySearch = shouldDisplaySearch();

        searchMenuItem = menu.findItem(R.id.menu_search);
        // When search is turned off, the item is hidden and no search view is built.
        if (!shouldDisplaySearch) {
            searchMenuItem.setVisible(false);
        }

        if (!shouldDisplaySearch || searchMenuItem == null) {
            return;
        }

        searchMenuItem.setTitle(getTrHelper().find("general.search"));
        initSearchView();
    }

    /**
     * Only a non-empty term from the nav doc is copied, so a blank term cannot overwrite a query
     * already restored in onCreate.
     */
    private void initSearchQueryEventually() {
        String initialSearchTerm = navDoc.getSearchTerm();
        if (initialSearchTerm != null && !initialSearchTerm.isEmpty()) {
            searchQuery = navDoc.getSearchTerm();
        }
    }

    private void initSearchView() {
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setMaxWidth(ScreenUtils.pxFromDp(requireContext(), MAX_SEARCH_VIEW_WIDTH_DP));
        Themer.themeSearchView(searchView);
        // Uses filter-style text input for the query.
        searchView.setInputType(InputType.TYPE_TEXT_VARIATION_FILTER | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        addSearchViewListeners();

        // The query has to be set before showSearchTextIfNecessary reads it to decide whether to
        // expand the view with that text.
        initSearchQueryEventually();
        showSearchTextIfNecessary();
    }

    private void onDsLoadFinished() {
        trackDsLoadFinished();
        listFragmentView.hideProgressBar();
    }

    private void searchingQuery() {
        // Query changes can arrive while no list view exists, and in that case they are only
        // stored in searchQuery.
        if (listFragmentView != null) {
            listFragmentView.onSearch(searchQuery);
        }
    }

    private void setHeaderFilterListener(final TagView tagView) {
        // A click on the tag that is already selected does nothing; any other tag takes over the
        // highlight and asks the list view to filter by its text.
        tagView.setOnClickListener(v -> {
            if (!tagView.getText().equals(selectedHeaderFilter.getText())) {
                headerFilterUnselected(selectedHeaderFilter);
                headerFilterSelected(tagView);
                selectedHeaderFilter = tagView;
                listFragmentView.headerFilterClicked(tagView.getText().toString());
            }
        });
    }

    /**
     * Sets the look of each new tag while the tags are rebuilt. A tag whose text matches the
     * previous selection takes over the selection and applies its filter again. With no selection
     * yet, the "all" tag becomes selected. Every other tag is drawn as unselected.
     */
    private void setHeaderFilterSelectionStatus(LinkedList<String> nonEmptyList, TagView tagView) {
        if (selectedHeaderFilter != null && tagView.getText().equals(selectedHeaderFilter.getText())) {
            headerFilterSelected(tagView);
            selectedHeaderFilter = tagView;
            listFragmentView.headerFilterClicked(tagView.getText().toString());
            // Returns early because the previous selection was found again, so the fallback below
            // is not needed.
            return;
        } else if (tagView.getText().equals(TrHelper.getInstance().find("filters.all")) && selectedHeaderFilter == null) {
            headerFilterSelected(tagView);
            selectedHeaderFilter = tagView;
        } else {
            headerFilterUnselected(tagView);
        }

        // If the text of the previous selection is no longer among the filters, the "all" tag
        // takes the selection and clears the filter, for example when a category vanished after a
        // reload.
        if (selectedHeaderFilter != null) {
            if (!nonEmptyList.contains(selectedHeaderFilter.getText().toString())) {
                if (tagView.getText().equals(TrHelper.getInstance().find("filters.all"))) {
                    listFragmentView.headerFilterClicked(tagView.getText().toString());
                    headerFilterSelected(tagView);
                    selectedHeaderFilter = tagView;
                }
            }
        }
    }

    private void trackSearchEvent() {
        // Records a search analytics event; trackSearchEvent runs each time the search field gains
        // focus.
        AnalyticManager.getInstance().add(new SearchEvent(false));
    }

    /**
     * Creates one tag per filter text, in list order. Each tag is checked against the whole list,
     * so a selection that no longer exists can fall back to the "all" tag.
     */
    public void addHeaderFilters(LinkedList<String> filters) {
        for (final String filter : filters) {
            final TagView tagView = new TagView(getPrireRoActivity());

            tagView.setText(filter);
            tagView.setContentDescription(HEADER_FILTER_CONTENT_DESCRIPTION_PREFIX + filter);

            setHeaderFilterSelectionStatus(filters, tagView);
            setHeaderFilterListener(tagView);

            headerFilterLayout.addView(tagView);
        }
    }

    @VisibleForTesting
    public void addSearchViewListeners() {
        searchView.setOnQueryTextFocusChangeListener((v, hasFocus) -> {
            // Gaining focus counts as a search. Losing focus while the query is empty collapses
            // the view back to its icon.
            if (hasFocus) {
                trackSearchEvent();
            } else if (TextUtils.isEmpty(searchQuery)) {
                searchView.onActionViewCollapsed();
            }
        });
        searchView.setOnQueryTextListener(
                new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // Reports the change as handled, but ignores the text while no list view
                        // exists, so searchQuery keeps its value.
                        if (listFragmentView == null) {
                            return true;
                        }
                        searchQuery = newText;
                        searchingQuery();
                        return true;
                    }

                    @Override
                    public boolean onQueryTextSubmit(String newText) {
                        // On submit the keyboard is hidden and the query applied; focus is
                        // cleared, and the filter menu item, which may have been hidden during
                        // search, is shown again.
                        DeviceHelper.forceHideKeyboard(getActivity());
                        searchQuery = newText;
                        searchingQuery();
                        searchView.clearFocus();
                        showFilterMenuItem();
                        return true;
                    }
                });
    }

    /**
     * Replaces all rows with rows computed from resultList. Kept rows and the adapter are cleared
     * first. New batches are added as non-initial loads, and the placeholder is chosen once the
     * stream completes.
     */
    public void recalculateRows(List<Map<String, Object>> resultList) {
        // baseRowInfos is still null if no non-empty batch has arrived yet.
        if (baseRowInfos != null) baseRowInfos.clear();
        listFragmentView.getAdapter().clear();
        listFragmentView.getAdapter().notifyDataSetChanged();

        new BaseRowsDataCalculator(navDoc, resultList).getRowInfos()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        baseRowInfos -> addListSourceItems(baseRowInfos, false),
                        e -> PrireRoLog.e(SourceConsumer.TAG, "Unable to calculate rows", e),
                        () -> {
                            // Runs after the last batch, so an adapter that is still empty means
                            // the new results produced no rows.
                            if (listFragmentView.getAdapter().isEmpty()) {
                                listFragmentView.showNothingFoundPlaceholder();
                            } else {
                                listFragmentView.hideNoDataPlaceholder();
                            }
                        });
    }

    @NonNull
    @Override
    protected RecyclerView getRecyclerView() {
        return navView.getViewHolder().recyclerView;
    }

    @VisibleForTesting
    public void hideFilterMenuItemEventually() {
        // The filter item is hidden only while there is no search text; an active search keeps it
        // visible.
        if (filtersMenuItem.isVisible() && searchQuery.isEmpty()) {
            filtersMenuItem.setVisible(false);
        }
    }

    public void hideHeaderFilters() {
        headerFiltersContainer.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes priority over the nav doc's term; the key is saved only when the query
        // is not empty, so otherwise the default "" is used.
        if (savedInstanceState != null) {
            searchQuery = savedInstanceState.getString("search_query", "");
        } else {
            searchQuery = navDoc.getSearchTerm();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflateFragmentView(inflater, container, R.layout.fragment_list_nav);
        headerFiltersContainer = view.findViewById(R.id.header_filters_container);
        headerFilterLayout = view.findViewById(R.id.header_filter_layout);
        // The list view is created again with each fragment view, while baseRowInfos survives, so
        // a returning user sees the kept rows without a reload.
        listFragmentView = new ListFragmentView(this, navDoc, view);

        listFragmentView.setAdapter(navDoc);
        listFragmentView.setSearchTemplate(navDoc.getSearchTemplate());

        // Clears the selected filters and writes the filters document to the active event's
        // settings database on a background task. The list is filtered again only after the write
        // succeeds.
        listFragmentView.setOnRemoveFiltersButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filtersDocument.clearSelectedFilters();
                listFragmentView.hideNoDataPlaceholder();

                new SimpleTask() {
                    @Override
                    protected void doInBackground() throws IOException {
                        PrireRoApplication.getInstance().getActiveEvent().getEventSettingsDb()
                                .put(filtersDocument.getId(), filtersDocument);
                    }

                    @Override
                    protected void onError(Throwable e) {
                        super.onError(e);
                        // On failure a generic dialog is shown; the on-screen list keeps its old
                        // filtering because filter() runs only in onSuccess.
                        ErrorUiNotifier.showDialog(1600, "general.operation_failed");
                    }

                    @Override
                    protected void onSuccess() {
                        listFragmentView.filter(filtersDocument);
                    }
                }.execute();
            }
        });

        // With no kept rows, the source is loaded with a progress bar and load tracking. Otherwise
        // the kept rows refill the new adapter as an initial load.
        if (baseRowInfos == null || baseRowInfos.size() == 0) {
            listFragmentView.showProgressBar();
            trackDsLoadStart();
            loadData();
        } else {
            addListSourceItemsInAdapter(baseRowInfos, true);
        }

        // Runs after the adapter has been filled or loading has started, so the list view sets
        // itself up with the current adapter.
        listFragmentView.setupViews();

        return listFragmentView.getView();
    }

    private void loadData() {
        // Each computed batch is added, ends the load timing, hides the progress bar and shows the
        // content. When the stream completes, the nothing-found placeholder is shown if no rows
        // were added.
        navDoc.getSourceLoader().loadSource(new SourceConsumer() {
            @Override
            public void onError() {
                // A failed source load shows the nothing-found placeholder in place of the list.
                listFragmentView.showNothingFoundPlaceholder();
            }

            @SuppressLint("CheckResult")
            @Override
            public void onSourceLoaded(@NonNull List<Map<String, Object>> result) {

                new BaseRowsDataCalculator(navDoc, result).getRowInfos()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                baseRowInfos -> {
                                    addListSourceItems(baseRowInfos, true);
                                    onDsLoadFinished();
                                    listFragmentView.showContent();
                                },
                                e -> PrireRoLog.e(SourceConsumer.TAG, "Unable to calculate rows", e),
                                () -> {
                                    if (listFragmentView.getAdapter().isEmpty()) {
                                        listFragmentView.showNothingFoundPlaceholder();
                                    } else {
                                        listFragmentView.hideNoDataPlaceholder();
                                    }
                                });
            }
        });
    }

    @Override
    public void onFilteringFinished(FilterResult result) {
        // Any other filtering result leaves the current placeholder state unchanged.
        if (result == FilterResult.NOTHING_MATCH_FILTERS) {
            listFragmentView.showNothingMatchPlaceholder();
        }
    }

    /**
     * After coming back from the filters menu, the filters document is dropped. On tablets the
     * filter choices are rebuilt from the adapter's initial values, and the flag is cleared so
     * this runs only once per visit.
     */
    protected void onPoppedFromBackStack() {
        if (filterMenuClicked) {
            filtersDocument = null;

            if (PrireRoApplication.getInstance().isTablet()) {
                loadAndBuildFiltersChoices(false, listFragmentView.getAdapter().getInitialValues());
            }

            filterMenuClicked = false;
        }
    }

    @Override
    protected void onReloadTriggered() {
        navDoc.getSourceLoader().loadSource(new ListNavSourceConsumer(this));
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // An empty query is not saved, so onCreate restores the default "" instead.
        if (!TextUtils.isEmpty(searchQuery)) {
            outState.putString("search_query", searchQuery);
        }
    }

    @VisibleForTesting
    public void setFilterDocument(FiltersDocument filtersDocument) {
        this.filtersDocument = filtersDocument;
    }

    @VisibleForTesting
    public void setFiltersMenuItem(MenuItem filtersMenuItem) {
        this.filtersMenuItem = filtersMenuItem;
    }

    @Override
    public void setNavMenu() {
        super.setNavMenu();
        // Inflates the list menu after the base nav menu; search is set up before filters, and
        // icons are themed last, once every item exists.
        Menu menu = inflateMenu(R.menu.list_nav_options);
        initSearchMenu(menu);
        initFiltersMenu(menu);
        Themer.themeMenuIcons(menu);
    }

    @VisibleForTesting
    public void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
    }

    @VisibleForTesting
    public void setSearchView(SearchView searchView) {
        this.searchView = searchView;
    }

    @Override
    public boolean providesOptionsMenu() {
        return true;
    }

    public boolean shouldShowHeaderFilters() {
        // Header filters and search are exclusive: header filters appear only when search is off
        // and the nav doc asks for them.
        return !shouldDisplaySearch() && navDoc.showHeaderFilter();
    }

    @VisibleForTesting
    public void showFilterMenuItem() {
        // Shows the filter item only if it is hidden and the filters menu should be added.
        if (!filtersMenuItem.isVisible() && shouldAddFilterMenu()) {
            filtersMenuItem.setVisible(true);
        }
    }

    public void showHeaderFilters() {
        headerFiltersContainer.setVisibility(View.VISIBLE);
    }

    @VisibleForTesting
    public void showSearchTextIfNecessary() {
        if (!TextUtils.isEmpty(searchQuery)) {
            // Submitting runs the submit listener, which applies the query and shows the filter
            // item again. The view is then expanded to show the text, and focus is cleared so the
            // keyboard does not stay open.
            searchView.setQuery(searchQuery, true);
            searchView.setIconified(false);
            searchView.clearFocus();
        }
    }
}
