/*
 * Shows a sessions navigation doc as an expandable list whose rows are narrowed by search text, a
 * search template and a filters document. Search text and filters arrive either by direct calls or
 * by local broadcasts on SEARCH_RECEIVER and FILTER_RECEIVER. Each value is stored, handed to the
 * SessionsModelAdapter's filter, and followed by a message on SearchHandler that runs the filter.
 * The adapter reports back through onFilteringFinished, which hides the progress bar and shows or
 * hides a "nothing matches" placeholder. That placeholder's button broadcasts a request either to
 * reset the filters or to clear the search. The values given to newInstance are reapplied each
 * time the view is built.
 */
package com.prirero.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.adapters.listviews.FilteringFinishedListener;
import com.prirero.android.adapters.listviews.SessionsModelAdapter;
import com.prirero.android.helpers.NavEventsUtils;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.FiltersDocument;
import com.prirero.android.models.NoDataPlaceholder;
import com.prirero.android.models.navdoc.SessionsNavDoc;
import com.prirero.android.ui.inflaters.rowinfo.BaseRowInfo;
import com.prirero.android.ui.views.CoreFragmentView;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.util.List;

public class SessionsListFragment extends CoreFragment implements FilteringFinishedListener {

    /**
     * Local broadcast actions: a SEARCH_RECEIVER intent carries its text in the "search" extra,
     * and a FILTER_RECEIVER intent carries a serializable FiltersDocument in the "filter" extra.
     */
    public static String SEARCH_RECEIVER = "search-receiver";
    public static String FILTER_RECEIVER = "filter-receiver";

    /**
     * Created together with the adapter in onCreateView. search, filter and setSearchTemplate
     * return early while the adapter is null, so the handler is never used before it exists.
     */
    protected SearchHandler searchHandler;
    protected SessionsModelAdapter sessionsModelAdapter;
    protected FiltersDocument filtersDocument;

    /**
     * Null until the first onCreateView; after that, every onCreateView returns this same root
     * view.
     */
    private SessionsListViewHolder sessionsListViewHolder;
    /**
     * These values are plain fields set by newInstance and are not in the arguments bundle. Only
     * the nav doc survives when the system recreates the fragment, and in that case sessionsData
     * is null and onCreateView returns no view.
     */
    protected String searchTemplate;
    protected String searchText;
    protected List<BaseRowInfo> sessionsData;

    /**
     * Use this factory method to create a new instance of SessionsListFragment
     * using the provided parameters.
     *
     * @return A new instance of fragment SessionsListFragment.
     */
    public static SessionsListFragment newInstance(SessionsNavDoc navDoc, List<BaseRowInfo> sessionsData, String searchText, FiltersDocument filtersDocument) {
        SessionsListFragment fragment = new SessionsListFragment();
        Bundle args = new Bundle();
        // The nav doc is the only value put into the arguments, which getNavDoc reads back.
        args.putSerializable("nav_doc", navDoc);
        fragment.setArguments(args);
        fragment.searchTemplate = navDoc.getSearchTemplate();
        fragment.searchText = searchText;
        fragment.filtersDocument = filtersDocument;
        fragment.sessionsData = sessionsData;
        return fragment;
    }

    public SessionsListFragment() {
    }

    /**
     * Requires the arguments set by newInstance; otherwise getArguments returns null and this call
     * throws.
     */
    public SessionsNavDoc getNavDoc() {
        return (SessionsNavDoc) getArguments().getSerializable("nav_doc");
    }

    /**
     * Acts only while the bar is VISIBLE, and showProgressBar acts only while it is GONE, so
     * repeated calls do nothing. A bar left INVISIBLE is touched by neither method.
     */
    private void hideProgressBar() {
        if (sessionsListViewHolder.progressBar != null && sessionsListViewHolder.progressBar.getVisibility() == View.VISIBLE) {
            // remove progressBar
            sessionsListViewHolder.progressBar.setIndeterminate(false);
            sessionsListViewHolder.progressBar.setVisibility(View.GONE);
            sessionsListViewHolder.listView.setVisibility(View.VISIBLE);
            sessionsListViewHolder.noDataPlaceHolderLayout.setVisibility(View.VISIBLE);
        }
    }

    private void showProgressBar() {
        if (sessionsListViewHolder.progressBar != null && sessionsListViewHolder.progressBar.getVisibility() == View.GONE) {
            sessionsListViewHolder.listView.setVisibility(View.GONE);
            sessionsListViewHolder.noDataPlaceHolderLayout.setVisibility(View.GONE);
            sessionsListViewHolder.progressBar.setIndeterminate(true);
            sessionsListViewHolder.progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before the adapter exists the call is ignored completely, and the document is not even
     * stored for a later view.
     */
    public void filter(FiltersDocument filtersDocument) {
        if (sessionsModelAdapter == null) {
            return;
        }

        this.filtersDocument = filtersDocument;
        sessionsModelAdapter.getFilter().setSelectedFilters(filtersDocument);
        searchHandler.removeMessages(0);
        // Removing message 0 first replaces any pending delayed search message with this immediate
        // one, which carries null instead of text.
        searchHandler.sendMessageDelayed(searchHandler.obtainMessage(0, null), 0);
    }

    public List<BaseRowInfo> getSessionsData() {
        return sessionsData;
    }

    /**
     * Hides only the three placeholder views; their enclosing layout stays as hideProgressBar and
     * showProgressBar left it.
     */
    public void hideNothingMatchPlaceholder() {
        sessionsListViewHolder.noDataTitle.setVisibility(View.GONE);
        sessionsListViewHolder.noDataDescription.setVisibility(View.GONE);
        sessionsListViewHolder.noDataButton.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        hasToolbar = false;

        super.onCreate(savedInstanceState);

        // The receivers live from onCreate to onDestroy, not only while a view exists; until
        // onCreateView builds the adapter, the broadcasts they pass on are ignored.
        LocalBroadcastManager.getInstance(PrireRoApplication.getInstance()).registerReceiver(mSearchReceiver,
                new IntentFilter(SEARCH_RECEIVER));

        LocalBroadcastManager.getInstance(PrireRoApplication.getInstance()).registerReceiver(mFilterReceiver,
                new IntentFilter(FILTER_RECEIVER));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // Once the view has been built, later calls reuse it, so the adapter, listeners and expand
        // state are not created again.
        if (sessionsListViewHolder != null) {
            return sessionsListViewHolder.getView();
        }

        if (getSessionsData() == null) {
            return null;
        }

        // FrameLayout is the root type the cast expects from fragment_sessions_list.
        FrameLayout root = (FrameLayout) inflater.inflate(
                R.layout.fragment_sessions_list, container, false);

        sessionsListViewHolder = new SessionsListViewHolder(root);
        searchHandler = new SearchHandler();

        sessionsModelAdapter = new SessionsModelAdapter(this, getActivity(), getNavDoc(), getSessionsData());
        sessionsListViewHolder.listView.setAdapter(sessionsModelAdapter);

        // reapply stored search template even after orientation change and cleared fragment
        if (searchTemplate != null) {
            setSearchTemplate(searchTemplate);
        }

        // reapply stored search even after orientation change and cleared fragment
        if (searchText != null) {
            search(searchText);
        }

        // reapply stored filters even after orientation change and cleared fragment
        if (filtersDocument != null) {
            filter(filtersDocument);
        }

        final Context context = sessionsListViewHolder.listView.getContext();
        sessionsListViewHolder.listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // The rawData of the clicked group drives the nav events; runClickEvents returning
                // false lets the list expand or collapse the group as usual.
                RenderValues itemValues = sessionsModelAdapter.getGroup(groupPosition).rawData;
                return runClickEvents(itemValues, context);
            }
        });

        sessionsListViewHolder.listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                RenderValues itemValues = sessionsModelAdapter.getChild(groupPosition, childPosition).rawData;
                return runClickEvents(itemValues, context);
            }
        });

        // set List to have correct expand state, then call notifyDataSetChanged
        int groupCount = sessionsModelAdapter.getGroupCount();
        // Each group's expand flag decides its initial state, applied before the list is first
        // shown.
        for(int i=0;i<groupCount;i++){
            BaseRowInfo group = sessionsModelAdapter.getGroup(i);
            if(group.expand) {
                sessionsListViewHolder.listView.expandGroup(i);
            } else {
                sessionsListViewHolder.listView.collapseGroup(i);
            }
        }
        sessionsModelAdapter.notifyDataSetChanged();

        themeViews();

        return sessionsListViewHolder.getView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mSearchReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mFilterReceiver);
    }

    @Override
    public void onFilteringFinished(FilterResult result) {
        // The progress bar is always hidden first, and the result then decides whether the
        // placeholder texts and button appear.
        hideProgressBar();
        switch (result) {
            case NOTHING_MATCH_SEARCH:
                showNothingMatchPlaceholder(FilterResult.NOTHING_MATCH_SEARCH);
                break;
            case NOTHING_MATCH_FILTERS:
                showNothingMatchPlaceholder(FilterResult.NOTHING_MATCH_FILTERS);
                break;
            default:
                hideNothingMatchPlaceholder();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Master sessions return false so that their clicks are not consumed. Any exception from the
     * event specs is logged and also yields false.
     */
    protected boolean runClickEvents(RenderValues values, Context context) {
        try {
            // master does not have click events
            if (SessionsNavFragment.SessionType.fromSingleSessionData(values) == SessionsNavFragment.SessionType.Master) {
                return false;
            }
            NavEventsUtils.runEvents(getNavDoc().getNavEventSpecs(), values, context);
            return true;
        } catch (Exception e) {
            PrireRoLog.e(TAG, "Unable to process event specs", e);
            return false;
        }
    }

    /**
     * The progress bar appears at once, and the filter runs 500 ms later unless another search or
     * filter message replaces it. The bar is hidden again in onFilteringFinished.
     */
    public void search(String searchText) {
        if (sessionsModelAdapter == null) {
            return;
        }

        this.searchText = searchText;
        showProgressBar();
        sessionsModelAdapter.getFilter().setSearchText(searchText);
        searchHandler.removeMessages(0);
        searchHandler.sendMessageDelayed(searchHandler.obtainMessage(0, searchText), 500);
    }

    protected void setNothingMatchData(FilteringFinishedListener.FilterResult result) {
        // The translated texts are defaults chosen per result. The nav doc's placeholder overrides
        // each field on its own when that field is not null. Any other result leaves the defaults
        // empty.
        String title = "", description = "", buttonCaption = "";

        switch (result) {
            case NOTHING_MATCH_SEARCH:
                title = getTrHelper().find("list_nav.nosearchresults.title");
                description = getTrHelper().find("list_nav.nosearchresults.subtitle");
                buttonCaption = getTrHelper().find("list_nav.nosearchresults.button");
                break;
            case NOTHING_MATCH_FILTERS:
                title = getTrHelper().find("list_nav.noresults.title");
                description = getTrHelper().find("list_nav.noresults.subtitle");
                buttonCaption = getTrHelper().find("list_nav.noresults.button");
                break;
            default:
                // do nothing
                break;
        }

        NoDataPlaceholder placeholder = getNavDoc().getNothingMatchPlaceholder();

        if (placeholder != null && placeholder.getTitle() != null) {
            title = placeholder.getTitle();
        }

        sessionsListViewHolder.noDataTitle.setText(title);

        if (placeholder != null && placeholder.getDescription() != null) {
            description = placeholder.getDescription();
        }

        sessionsListViewHolder.noDataDescription.setText(description);

        if (placeholder != null && placeholder.getButtonCaption() != null) {
            buttonCaption = placeholder.getButtonCaption();
        }

        sessionsListViewHolder.noDataButton.setText(buttonCaption);
        // The broadcast action is the nav doc id plus a fixed suffix, so only receivers for this
        // doc react. The placeholder is hidden before the request is sent.
        sessionsListViewHolder.noDataButton.setOnClickListener(v -> {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(PrireRoApplication.getInstance());
            hideNothingMatchPlaceholder();

            if (result == FilteringFinishedListener.FilterResult.NOTHING_MATCH_FILTERS) {
                localBroadcastManager.sendBroadcast(new Intent(getNavDoc().getId() + "doc_of_filters_with_choices"));
            }

            if (result == FilteringFinishedListener.FilterResult.NOTHING_MATCH_SEARCH) {
                localBroadcastManager.sendBroadcast(new Intent(getNavDoc().getId() + "clear_search_broadcast"));
            }
        });
    }

    /**
     * Unlike search and filter, this neither stores the template nor queues a filter run; it takes
     * effect on the next run.
     */
    public void setSearchTemplate(String searchTemplate) {
        if (sessionsModelAdapter == null) {
            return;
        }
        sessionsModelAdapter.getFilter().setSearchTemplate(searchTemplate);
    }

    public void showNothingMatchPlaceholder(FilterResult result) {
        // The texts and the button listener are set before the views are made visible.
        setNothingMatchData(result);
        sessionsListViewHolder.noDataTitle.setVisibility(View.VISIBLE);
        sessionsListViewHolder.noDataDescription.setVisibility(View.VISIBLE);
        sessionsListViewHolder.noDataButton.setVisibility(View.VISIBLE);
    }

    protected void themeViews() {
        JsonNode directives = getNavThemeDirectives();
        Themer.themeList("list", sessionsListViewHolder.listView, directives, true);
        Themer.themeEndlessProgressWheel("navigation_bar", sessionsListViewHolder.progressBar, directives);
    }

    /**
     * Handles only what 0; obj is the search text, or null when posted by filter, and is passed to
     * the adapter's filter.
     */
    class SearchHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            // A message can arrive when the adapter is missing; it is then ignored.
            if (sessionsModelAdapter == null) {
                return;
            }

            sessionsModelAdapter.getFilter().filter((CharSequence) msg.obj);
        }
    }

    private BroadcastReceiver mSearchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String searchText = intent.getStringExtra("search");
            search(searchText);
        }
    };

    private BroadcastReceiver mFilterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The cast assumes the sender put a FiltersDocument under "filter"; a missing extra
            // arrives here as null.
            FiltersDocument filtersDocument = (FiltersDocument) intent.getSerializableExtra("filter");
            filter(filtersDocument);
        }
    };

    /**
     * Looks up the list, the placeholder views and the progress bar by id in the inflated
     * fragment_sessions_list root.
     */
    public static class SessionsListViewHolder extends CoreFragmentView.FragmentViewHolder {
        protected final ExpandableListView listView;
        private final TextView noDataTitle;
        private final TextView noDataDescription;
        private final Button noDataButton;
        private final LinearLayout noDataPlaceHolderLayout;
        private final ProgressBar progressBar;

        public SessionsListViewHolder(View rootView) {
            super(rootView);

            listView = (ExpandableListView) rootView.findViewById(R.id.list);
            noDataTitle = (TextView) rootView.findViewById(R.id.no_data_title);
            noDataDescription = (TextView) rootView.findViewById(R.id.no_data_description);
            noDataButton = (Button) rootView.findViewById(R.id.no_data_button);
            noDataPlaceHolderLayout = (LinearLayout) rootView.findViewById(R.id.no_data_placeholder_layout);
            progressBar = (ProgressBar) rootView.findViewById(R.id.loading_progressBar);
        }
    }
}
