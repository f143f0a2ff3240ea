/*
 * Sessions screen that turns its data source into one flat row list and shows it in a child list
 * fragment placed in sessions_container. The rows and the search text are kept in fields, so a
 * recreated view shows the kept rows without loading again, and the query survives in the saved
 * state. The search text reaches the list only as local broadcasts. The two receivers registered
 * in onCreate stay registered until onDestroy, spanning the fragment's life rather than its
 * view's.
 */
package com.prirero.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.core.view.MenuItemCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.R;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.navdoc.SessionsNavDoc;
import com.prirero.android.tasks.precalculaterows.BaseRowsDataCalculator;
import com.prirero.android.ui.inflaters.rowinfo.BaseRowInfo;
import com.prirero.android.ui.views.SessionsFragmentView;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.RenderValues;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * The sessions list screen (sessionslist_nav). It loads and precalculates the rows, hosts them in
 * a SessionsListFragment, and drives that list's search and filters by broadcast. The list's
 * placeholder button asks back (by broadcast) to open the filters or to clear the search.
 */
public class SessionsNavFragment extends FilterableNavFragment<SessionsNavDoc, SessionsFragmentView> {

    /**
     * Kind of a session row, read from its "session_type" field.
     */
    public enum SessionType {
        /** A slot holding parallel sessions (its "sessions"); it has no events of its own. */
        Master,
        Session;

        /**
         * Only "master", in any letter case, gives Master. A missing field, null values or any
         * other text, for example "parallel", gives Session.
         */
        public static SessionType fromSingleSessionData(RenderValues values) {
            Object type = values == null ? null : values.get("session_type");
            return "master".equalsIgnoreCase(type == null ? null : String.valueOf(type)) ? Master : Session;
        }
    }

    /**
     * Null until the rows are calculated and again after a reload; onCreateView loads only while
     * it is null.
     */
    private List<BaseRowInfo> rows;
    /**
     * Current query, passed to a newly created list and saved with the instance state.
     */
    private String searchText;
    private SearchView searchView;

    private final BroadcastReceiver showFiltersReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignored while filtersDocument, held by the filterable base class, is still null.
            if (filtersDocument != null) {
                showFilterFragmentEventually();
            }
        }
    };

    private final BroadcastReceiver clearSearchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (searchView != null) {
                // Clears the field without submitting it and collapses it; the search call below
                // runs even without a search view, so the list is still told.
                searchView.setQuery("", false);
                searchView.setIconified(true);
            }
            search("");
        }
    };

    private void search(String text) {
        // Stored before broadcasting so the saved state and any list created later get the same
        // text.
        searchText = text;
        // The list receives the query as a SEARCH_RECEIVER broadcast with the text in the "search"
        // extra, not through a direct call.
        LocalBroadcastManager.getInstance(PrireRoApplication.getInstance())
                .sendBroadcast(new Intent(SessionsListFragment.SEARCH_RECEIVER).putExtra("search", text));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When saved state exists, its query wins over the nav doc's term, even if the saved query
        // is null.
        searchText = savedInstanceState != null ? savedInstanceState.getString("search_query") : navDoc.getSearchTerm();
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(PrireRoApplication.getInstance());
        // Both actions are prefixed with the nav doc id, which ties each receiver to this screen's
        // document.
        manager.registerReceiver(showFiltersReceiver, new IntentFilter(navDoc.getId() + "doc_of_filters_with_choices"));
        manager.registerReceiver(clearSearchReceiver, new IntentFilter(navDoc.getId() + "clear_search_broadcast"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateFragmentView(inflater, container, R.layout.fragment_sessions_nav);
        navView = new SessionsFragmentView(this, navDoc, view);
        navView.setupViews();
        // A view recreated while rows are kept skips the load; onViewCreated then shows the kept
        // rows.
        if (rows == null) {
            navView.showProgressBar();
            trackDsLoadStart();
            loadData();
        }
        return navView.getView();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (rows != null) {
            showSessions();
        }
    }

    private void loadData() {
        // The calculator emits rows in batches; reduce appends each batch to one seed list and
        // emits it once, when the stream completes, so the list appears only when every row is
        // ready.
        navDoc.getSourceLoader().loadSource(result -> new BaseRowsDataCalculator(navDoc, result).getRowInfos()
                .reduce(new ArrayList<BaseRowInfo>(), (all, batch) -> {
                    all.addAll(batch);
                    return all;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(all -> {
                    rows = all;
                    trackDsLoadFinished();
                    // The view may be gone when the rows arrive; the rows are still kept, and
                    // onViewCreated of the next view shows them.
                    if (navView != null) {
                        navView.hideProgressBar();
                        showSessions();
                    }
                }, e -> PrireRoLog.e(TAG, "Unable to calculate rows", e)));
    }

    /**
     * Adds the list once; the filters document is (re)built from the rows and, when it has a
     * selection, sent to the list.
     */
    private void showSessions() {
        // A list is created only when the container is empty, so an existing list keeps its state;
        // commitNow attaches it before the filters are built below.
        if (getChildFragmentManager().findFragmentById(R.id.sessions_container) == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.sessions_container, SessionsListFragment.newInstance(navDoc, rows, searchText, filtersDocument))
                    .commitNow();
        }
        loadAndBuildFiltersChoices(true, rows);
    }

    @Override
    protected void onReloadTriggered() {
        // Cleared first, so a view created during the reload starts its own load.
        rows = null;
        if (navView != null) {
            // The old list is removed at once, even after state was saved, so that showSessions
            // creates a new one holding the new rows.
            Fragment list = getChildFragmentManager().findFragmentById(R.id.sessions_container);
            if (list != null) {
                getChildFragmentManager().beginTransaction().remove(list).commitNowAllowingStateLoss();
            }
            // Without a view no load starts here; the next onCreateView loads because rows are
            // null.
            loadData();
        }
    }

    @Override
    public void setNavMenu() {
        super.setNavMenu();
        Menu menu = inflateMenu(R.menu.list_nav_options);
        addFiltersMenu(menu.findItem(R.id.menu_filtering_trigger));
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        searchItem.setVisible(shouldDisplaySearch());
        // The search view is set up only when search is shown; otherwise searchView is left as it
        // was.
        if (shouldDisplaySearch()) {
            searchItem.setTitle(getTrHelper().find("general.search"));
            searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            Themer.themeSearchView(searchView);
            // A restored query reopens the field with that text, without submitting it and without
            // keeping focus.
            if (!TextUtils.isEmpty(searchText)) {
                searchView.setQuery(searchText, false);
                searchView.setIconified(false);
                searchView.clearFocus();
            }
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submitting searches the same way as typing, and also drops focus from the
                    // field.
                    search(query);
                    searchView.clearFocus();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Each change in the text searches at once, so the list filters as the user
                    // types.
                    search(newText);
                    return true;
                }
            });
        }
        Themer.themeMenuIcons(menu);
    }

    @NonNull
    @Override
    protected RecyclerView getRecyclerView() {
        // The rows are not in a single RecyclerView, so any caller of this base-class hook gets
        // this exception.
        throw new UnsupportedOperationException("The sessions are in an expandable list");
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate.
        outState.putString("search_query", searchText);
    }

    @Override
    public void onDestroy() {
        // Matches the registration in onCreate, so the receivers live as long as the fragment, not
        // its view.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(PrireRoApplication.getInstance());
        manager.unregisterReceiver(showFiltersReceiver);
        manager.unregisterReceiver(clearSearchReceiver);
        super.onDestroy();
    }
}
