/*
 * Lets the user pick choices for each filter of a filters document passed in the arguments, then
 * stores the selection and navigates back. filterArgs builds those arguments; onCreateView reads
 * the document, gives its available filters and saved choices to an expandable adapter, and
 * expands the groups not marked collapsed. The menu's Done and Clear all items both end in
 * saveFiltersAndPopBack, which records an analytics event and writes the checked positions into
 * the document in the active event's settings database on a background task. Success pops the back
 * stack; failure hides the spinner and shows an error dialog.
 */
package com.prirero.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.navigation.fragment.NavHostFragment;

import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.KeyValueDb;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.helpers.Themer;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.models.Filter;
import com.prirero.android.models.FiltersDocument;
import com.prirero.android.reporting.ReportingUtils;
import com.prirero.android.ui.elements.FilterExpandableAdapter;
import com.prirero.android.ui.views.FilterFragmentView;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.analytics.AnalyticManager;
import com.prirero.android.utils.analytics.events.FilterEvent;

import java.io.IOException;
import java.util.Arrays;

public class FilterFragment extends CoreFragment {

    private static final String TAG = FilterFragment.class.getSimpleName();
    private static final String BREAD_CRUMB_NAME = "filtering of ";

    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
    FilterFragmentView view;
    private FilterExpandableAdapter filtersAdapter;
    private FiltersDocument filtersDoc;
    /**
     * Set on the first child click and sent with the analytics event; nothing in this class resets
     * it.
     */
    private boolean isAFilterModified;

    @NonNull
    public static Bundle filterArgs(String filteredNavDocId, FiltersDocument filtersChoices) {
        Bundle args = new Bundle();
        args.putString("nav_fragment_under_filtering_id", filteredNavDocId);
        if (filtersChoices != null) {
            args.putSerializable("doc_of_filters_with_choices", filtersChoices);
        }
        return args;
    }

    /**
     * Called from onCreateOptionsMenu after clearMenu, so the items are rebuilt each time the menu
     * is created; their titles come from translation keys.
     */
    private void inflateActionBar() {
        Menu menu = inflateMenu(R.menu.filters_menu);
        MenuItem item;

        item = menu.findItem(R.id.menu_done);
        item.setTitle(TrHelper.getInstance().find("general.done"));
        item.setOnMenuItemClickListener(menuItem -> {
            saveFiltersAndPopBack();
            return true;
        });

        item = menu.findItem(R.id.menu_clear_all);
        item.setTitle(TrHelper.getInstance().find("filters.clear_all"));
        item.setOnMenuItemClickListener(menuItem -> {
            // Clearing before saving means getCheckedPositions, read in the background task,
            // returns the cleared state that is then stored.
            filtersAdapter.clear();
            saveFiltersAndPopBack();
            return true;
        });

        Themer.themeMenuIcons(menu);
    }

    /**
     * The spinner is hidden only on error; on success the screen is popped, so it never needs
     * hiding.
     */
    private void saveFiltersAndPopBack() {
        view.showSpinner();
        trackFilterEvent();

        SimpleTask persistFiltersTask = new SimpleTask() {
            @Override
            protected void doInBackground() throws IOException, KeyValueDb.KeyValueDbException {

                KeyValueDb db = mApp.getActiveEvent().getEventSettingsDb();
                // Checked positions are copied into the document just before the write, so the
                // stored document holds the choices made at save time.
                filtersDoc.setSelectedFilterChoices(filtersAdapter.getCheckedPositions());

                db.put(filtersDoc.getId(), filtersDoc);
            }

            @Override
            protected void onError(Throwable exception) {
                view.hideSpinner();
                // The base error handling runs before the user sees a generic failure dialog.
                super.onError(exception);
                ErrorUiNotifier.showDialog(
                        1600,
                        "general.operation_failed");
            }

            @Override
            protected void onSuccess() {
                NavHostFragment.findNavController(FilterFragment.this).popBackStack();
            }
        };
        persistFiltersTask.execute();
    }

    private void trackFilterEvent() {
        AnalyticManager.getInstance().add(
                new FilterEvent(true, isAFilterModified)
        );
    }

    /**
     * Reads the id stored by filterArgs; it is used to name the open and close breadcrumbs.
     */
    protected String getFilteringFragmentId() {
        Bundle savedArgs = getArguments();
        return savedArgs.getString("nav_fragment_under_filtering_id");
    }

    protected FiltersDocument getFiltersDoc() {
        return (FiltersDocument) getArguments().getSerializable("doc_of_filters_with_choices");
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.hasToolbar = true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        clearMenu();
        super.onCreateOptionsMenu(menu, inflater);
        inflateActionBar();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflateFragmentView(inflater, container, R.layout.fragment_filter);

        // Needed so that onCreateOptionsMenu is called and the Done and Clear all items appear.
        setHasOptionsMenu(true);
        view = new FilterFragmentView(root);

        filtersDoc = getFiltersDoc();
        filtersAdapter = new FilterExpandableAdapter(getActivity(), filtersDoc.getAvailableFilters(), filtersDoc.getSelectedFilterChoices());
        view.setAdapter(filtersAdapter);

        // A child click toggles that choice in the adapter and marks the selection modified;
        // returning false keeps the list's default handling.
        view.setOnChildClickListener((parent1, v, groupPosition, childPosition, id) -> {
            filtersAdapter.setClicked(groupPosition, childPosition);
            isAFilterModified = true;
            return false;
        });

        // Only logs; returning false keeps the default expand and collapse behaviour.
        view.setOnGroupClickListener((parent1, v, groupPosition, id) -> {
            PrireRoLog.v(TAG, groupPosition + " : " + groupPosition + " ids: " + Arrays.toString(view.getCheckedItemIds()) + "\n" + " id: " + id);
            return false;
        });

        // Group index i is matched with available filter i. E.g. filters [A collapsed, B not
        // collapsed] expand only group 1, leaving A closed.
        for (int i = 0; i < filtersAdapter.getGroupCount(); i++) {
            if (!((Filter) filtersDoc.getAvailableFilters().get(i)).isCollapsed()) {
                view.getExpandableListView().expandGroup(i);
            }
        }

        return root;
    }

    @Override
    public void onStart() {
        // The breadcrumb is left before the base onStart runs; onStop mirrors this with a close
        // breadcrumb.
        ReportingUtils.leaveOpenScreenBreadcrumb(BREAD_CRUMB_NAME + getFilteringFragmentId());
        super.onStart();
    }

    @Override
    public void onStop() {
        ReportingUtils.leaveCloseScreenBreadcrumb(BREAD_CRUMB_NAME + getFilteringFragmentId());
        super.onStop();
    }
}
