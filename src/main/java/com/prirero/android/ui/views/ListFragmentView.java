/*
 * Shows a nav document's items in a RecyclerView, as a list or a grid, with search, filtering,
 * header filters and placeholders for empty or unmatched results. The constructor picks the layout
 * manager before any adapter exists. setAdapter later builds the adapter and the sticky header
 * decoration according to the document's decoration type. initHeaderFilters reads sections from
 * that adapter, so it must run after setAdapter. Search text and filters go to the adapter, and
 * each change clears the sticky header cache; search text is first held back 500 ms by a Handler.
 */
package com.prirero.android.ui.views;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.barrenechea.widget.recyclerview.decoration.StickyHeaderAdapter;
import ca.barrenechea.widget.recyclerview.decoration.StickyHeaderDecoration;

import com.fasterxml.jackson.databind.JsonNode;
import com.futuremind.recyclerviewfastscroll.FastScroller;
import com.prirero.android.R;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.adapters.recyclerviews.FilterableListRecyclerAdapter;
import com.prirero.android.adapters.recyclerviews.GroupedListRecyclerAdapter;
import com.prirero.android.fragments.ListNavFragment;
import com.prirero.android.fragments.NavFragment;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.FiltersDocument;
import com.prirero.android.models.NoDataPlaceholder;
import com.prirero.android.models.navdoc.DecoratedNavDoc;
import com.prirero.android.ui.inflaters.rowinfo.BaseRowInfo;
import com.prirero.android.utils.RenderValues;

import java.util.LinkedList;
import java.util.Set;

public class ListFragmentView extends FilterableFragmentView<DecoratedNavDoc, ListNavFragment> {

    protected static final String TAG = EnumFragmentView.class.getSimpleName();
    /**
     * Built with the no-argument Handler constructor, so it binds to the looper of the thread that
     * constructs this view, and delayed searches run on that thread.
     */
    protected final SearchHandler searchHandler = new SearchHandler();
    /**
     * A grid uses 2 columns on phones and 3 on tablets, as chosen in initListOrGridLayout.
     */
    private static final int GRID_NUMBER_OF_COLUMNS_PHONE = 2;
    private static final int GRID_NUMBER_OF_COLUMNS_TABLET = 3;
    /**
     * This field has the same name as the superclass's navDoc, so it hides it. Only the
     * constructor sets this copy, which most methods here read, while getNavDoc() returns the
     * superclass's copy, which setNavDoc can replace.
     */
    private DecoratedNavDoc navDoc;
    protected ListViewHolder listViewHolder;
    /**
     * Set only for indexed and grouped decorations and otherwise left null, which is why filter
     * and search check it before clearing the header cache.
     */
    private StickyHeaderDecoration decor;
    /**
     * Null until setAdapter runs. Callers that read it without a check, such as header filter
     * clicks and delayed searches, depend on that order.
     */
    protected FilterableListRecyclerAdapter modelAdapter;
    /**
     * Stays null until the setter is called, and the nothing-match button is given whatever value
     * it holds at that moment.
     */
    private View.OnClickListener onRemoveFiltersButtonClickListener;

    public ListFragmentView(ListNavFragment listNavFragment, DecoratedNavDoc navDoc, View containerView) {
        super(listNavFragment, navDoc, containerView);
        this.navDoc = navDoc;
        listViewHolder = new ListViewHolder(containerView);
        // Runs before any adapter exists. For grids it sets the decoration type to plain, so a
        // later setAdapter call given this same document takes the default branch.
        initListOrGridLayout();
    }

    /**
     * Builds the header filter list from the sections of the grouped adapter.
     *
     * @return List of available header filters.
     */
    private LinkedList<String> initHeaderFilterSections() {
        // An empty result means no header filters. For example, sections {A, B, C} give [A, B, C],
        // while a single section {A} gives an empty list.
        LinkedList<String> fromAdapter = new LinkedList<String>();
        // Both grouped decoration types get a GroupedListRecyclerAdapter in setAdapter, which is
        // what makes the cast below hold.
        if (navDoc.getDecorationType() == NavFragment.DecorationType.IndexedDecoration ||
            navDoc.getDecorationType() == NavFragment.DecorationType.GroupedDecoration) {

            Set<String> sections = ((GroupedListRecyclerAdapter) modelAdapter).getSections();

            // No header filters for grid layout
            if (sections.size() > 1 && getNavFragment().shouldShowHeaderFilters() && !getNavDoc().useGridLayout()) {
                fromAdapter.addAll(sections);
            }
        }

        return fromAdapter;
    }

    private void initListOrGridLayout() {
        final PrireRoActivity prireRoActivity = getFragment().getPrireRoActivity();
        final PrireRoApplication prireRoApplication = PrireRoApplication.getInstance();
        if (navDoc.useGridLayout()) {
            int numberOfColumns;
            if (prireRoApplication.isTablet()) {
                numberOfColumns = GRID_NUMBER_OF_COLUMNS_TABLET;
            } else {
                numberOfColumns = GRID_NUMBER_OF_COLUMNS_PHONE;
            }
            // Vertical scrolling with normal item order; items fill each row of columns before the
            // next row starts.
            GridLayoutManager gridLayoutManager = new GridLayoutManager(prireRoActivity, numberOfColumns, GridLayoutManager.VERTICAL, false);
            listViewHolder.recyclerView.setLayoutManager(gridLayoutManager);
            // Grid layout always uses the plain decoration
            navDoc.setDecorationType(NavFragment.DecorationType.PlainDecoration);
        } else {
            // Lists scroll vertically and get divider lines between rows; grids get no dividers.
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(prireRoActivity);
            listViewHolder.recyclerView.setLayoutManager(linearLayoutManager);
            DividerItemDecoration dividerItemDecoration =
                    new DividerItemDecoration(prireRoActivity, linearLayoutManager.getOrientation());
            listViewHolder.recyclerView.addItemDecoration(dividerItemDecoration);
        }
    }

    /**
     * Uses the same conditions as initHeaderFilterSections, so the filter bar is visible exactly
     * when sections would be added to it.
     */
    private void showOrHideHeaderFilters() {
        if (navDoc.getDecorationType() != NavFragment.DecorationType.IndexedDecoration &&
            navDoc.getDecorationType() != NavFragment.DecorationType.GroupedDecoration) {
            getNavFragment().hideHeaderFilters();
            return;
        }
        // Header filters are shown only when there is more than one section
        GroupedListRecyclerAdapter adapter = (GroupedListRecyclerAdapter) modelAdapter;
        if (adapter.getSections().size() > 1 && getNavFragment().shouldShowHeaderFilters() && !getNavDoc().useGridLayout()) {
            getNavFragment().showHeaderFilters();
        } else {
            getNavFragment().hideHeaderFilters();
        }
    }

    @Override
    public void filter(FiltersDocument filtersDocument) {
        // Does nothing until setAdapter has created the adapter.
        if (getAdapter() != null) {
            getAdapter().filter(filtersDocument);
            if (decor != null) {
                // Filtering changes which rows fall under each header, so cached header views are
                // dropped to avoid showing headers from before the change.
                decor.clearHeaderCache();
            }
        }
    }

    public FilterableListRecyclerAdapter getAdapter() {
        return modelAdapter;
    }

    public void headerFilterClicked(String name) {
        // The "All" entry added by initHeaderFilters carries the translated "filters.all" text and
        // is compared ignoring case. Choosing it clears the header filter; any other name filters
        // to that section. The casts hold because header filters are only built for grouped
        // decorations.
        if (name.equalsIgnoreCase(trHelper.find("filters.all"))) {
            ((GroupedListRecyclerAdapter) getAdapter()).resetFilterByHeader();
        } else {
            ((GroupedListRecyclerAdapter) getAdapter()).filterByHeader(name);
        }
    }

    public void hideContent() {
        hideViewWithAnimation(getViewHolder().recyclerView);
    }

    /**
     * Hides the no data related elements.
     */
    public void hideNoDataPlaceholder() {
        listViewHolder.noDataTitle.setVisibility(View.GONE);
        listViewHolder.noDataDescription.setVisibility(View.GONE);
        listViewHolder.noDataButton.setVisibility(View.GONE);
    }

    public void initHeaderFilters() {
        showOrHideHeaderFilters();
        // Prepend the "All" filter
        LinkedList<String> headerFilterSections = initHeaderFilterSections();
        // No entries means nothing is added, not even "All". With sections [A, B], the fragment
        // receives [All, A, B].
        if (!headerFilterSections.isEmpty()) {
            headerFilterSections.addFirst(trHelper.find("filters.all"));
            getNavFragment().addHeaderFilters(headerFilterSections);
        }
    }

    public void onSearch(String filter) {
        // Debounce: each call removes any pending message and posts a new one after 500 ms. Typing
        // "a", "ab" and "abc" less than 500 ms apart therefore runs a single search, for "abc".
        searchHandler.removeMessages(0);
        searchHandler.sendMessageDelayed(searchHandler.obtainMessage(0, filter), 500);
    }

    @Override
    public void reThemeViews() {
        super.reThemeViews();
        themeViews();
    }

    public void setAdapter(DecoratedNavDoc navDoc) {
        FilterableListRecyclerAdapter adapter;
        switch (navDoc.getDecorationType()) {
            case IndexedDecoration:
                modelAdapter = new GroupedListRecyclerAdapter(navDoc);
                adapter = modelAdapter;
                // The adapter also implements StickyHeaderAdapter, and the decoration uses it to
                // draw section headers that stay pinned while scrolling.
                decor = new StickyHeaderDecoration((StickyHeaderAdapter) adapter);
                listViewHolder.recyclerView.setAdapter(adapter);

                listViewHolder.recyclerView.addItemDecoration(decor);
                // The fast scroller is attached in every branch, but only the indexed one shows it
                // and colors its handle with the primary theme color.
                listViewHolder.recyclerFastScroller.setRecyclerView(listViewHolder.recyclerView);
                listViewHolder.recyclerFastScroller.setHandleColor(Themer.getColorPrimary());
                listViewHolder.recyclerFastScroller.setVisibility(View.VISIBLE);
                break;
            case GroupedDecoration:
                modelAdapter = new GroupedListRecyclerAdapter(navDoc);
                adapter = modelAdapter;
                decor = new StickyHeaderDecoration((StickyHeaderAdapter) adapter);
                listViewHolder.recyclerView.setAdapter(adapter);

                listViewHolder.recyclerView.addItemDecoration(decor);
                listViewHolder.recyclerFastScroller.setRecyclerView(listViewHolder.recyclerView);
                listViewHolder.recyclerFastScroller.setVisibility(View.GONE);
                break;
            default:
                modelAdapter = new FilterableListRecyclerAdapter<BaseRowInfo>(navDoc);
                adapter = modelAdapter;
                listViewHolder.recyclerView.setAdapter(adapter);
                listViewHolder.recyclerFastScroller.setRecyclerView(listViewHolder.recyclerView);
                listViewHolder.recyclerFastScroller.setVisibility(View.GONE);
                break;
        }
        // Applies to whichever adapter the branch built: the fragment hears when filtering
        // finishes, and a tapped row's raw data goes to the fragment's executeEvents.
        adapter.setFilteringFinishedListener(getNavFragment());
        adapter.setOnItemClickListener(baseRowInfo -> {
            getNavFragment().executeEvents(baseRowInfo.rawData);
        });
    }

    protected void setNothingFoundData() {
        // Each text starts from a translation and is replaced by the document's placeholder value
        // only when that placeholder and the field are both non-null.
        String title = getTrHelper().find("list_nav.nocontents.title");
        String description = getTrHelper().find("list_nav.nocontents.subtitle");
        String button = getTrHelper().find("list_nav.nocontents.button");

        NoDataPlaceholder placeholder = navDoc.getNothingFoundPlaceholder();
        if (placeholder != null && placeholder.getTitle() != null) {
            title = placeholder.getTitle();
        }
        listViewHolder.noDataTitle.setText(title);
        if (placeholder != null && placeholder.getDescription() != null) {
            description = placeholder.getDescription();
        }
        listViewHolder.noDataDescription.setText(description);
        if (placeholder != null && placeholder.getButtonCaption() != null) {
            button = placeholder.getButtonCaption();
        }
        listViewHolder.noDataButton.setText(button);

        // The button gets a click handler only when the placeholder has nav events.
        // showNothingFoundPlaceholder uses the same test to decide whether the button is shown.
        if (placeholder != null && !placeholder.getNavEventSpecs().isEmpty()) {
            listViewHolder.noDataButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Runs the placeholder's events with a new, empty RenderValues.
                    executeNavEvents(placeholder.getNavEventSpecs(), new RenderValues());
                }
            });
        }
    }

    protected void setNothingMatchData() {
        String title = getTrHelper().find("list_nav.noresults.title");
        String description = getTrHelper().find("list_nav.noresults.subtitle");
        String button = getTrHelper().find("list_nav.noresults.button");
        NoDataPlaceholder placeholder = navDoc.getNothingMatchPlaceholder();
        if (placeholder != null && placeholder.getTitle() != null) {
            title = placeholder.getTitle();
        }
        listViewHolder.noDataTitle.setText(title);
        if (placeholder != null && placeholder.getDescription() != null) {
            description = placeholder.getDescription();
        }
        listViewHolder.noDataDescription.setText(description);
        if (placeholder != null && placeholder.getButtonCaption() != null) {
            button = placeholder.getButtonCaption();
        }
        listViewHolder.noDataButton.setText(button);
        // Unlike the nothing-found case, this handler is always set, so a null listener leaves the
        // button doing nothing on click.
        listViewHolder.noDataButton.setOnClickListener(onRemoveFiltersButtonClickListener);
    }

    public void setOnRemoveFiltersButtonClickListener(View.OnClickListener onRemoveFiltersButtonClickListener) {
        this.onRemoveFiltersButtonClickListener = onRemoveFiltersButtonClickListener;
    }

    public void setSearchTemplate(String searchTemplate) {
        // Search template is ignored
    }

    @Override
    public void setupViews() {
        themeViews();
    }

    public void showContent() {
        showViewWithAnimation(getViewHolder().recyclerView);
    }

    /**
     * Shows the placeholder used when there is no data.
     */
    public void showNothingFoundPlaceholder() {
        setNothingFoundData();
        showViewWithAnimation(listViewHolder.noDataTitle);
        showViewWithAnimation(listViewHolder.noDataDescription);
        NoDataPlaceholder placeholder = navDoc.getNothingFoundPlaceholder();
        if (placeholder != null && !placeholder.getNavEventSpecs().isEmpty()) {
            showViewWithAnimation(listViewHolder.noDataButton);
        } else {
            // INVISIBLE, not GONE, so the hidden button still takes up its space in the layout.
            listViewHolder.noDataButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows the placeholder used when nothing matches the filters.
     */
    public void showNothingMatchPlaceholder() {
        setNothingMatchData();
        showViewWithAnimation(listViewHolder.noDataTitle);
        showViewWithAnimation(listViewHolder.noDataDescription);
        showViewWithAnimation(listViewHolder.noDataButton);
    }

    @Override
    protected void themeViews() {
        super.themeViews();

        JsonNode theme = getNavThemeDirectives();
        themeToolBar();
        JsonNode emptyViewNode = theme.path("empty_view");
        // This check on the title guards all three empty-view widgets. Jackson's path() gives a
        // missing node rather than null when "empty_view" is absent.
        if (listViewHolder.noDataTitle != null) {
            Themer.themeTextView("title", listViewHolder.noDataTitle, emptyViewNode);
            Themer.themeTextView("subtitle", listViewHolder.noDataDescription, emptyViewNode);
            Themer.themeButton("button", listViewHolder.noDataButton, emptyViewNode);
        }
    }

    @Override
    public ListViewHolder getViewHolder() {
        return listViewHolder;
    }

    class SearchHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // msg.obj is the search text that onSearch posted. Runs on the handler's thread after
            // the 500 ms delay.
            getAdapter().search((String) msg.obj);
            if (decor != null) {
                decor.clearHeaderCache();
            }
        }
    }

    public static class ListViewHolder extends NavFragmentViewHolder {
        /** Recyclerview for elements of the lists and grids. */
        public final RecyclerView recyclerView;
        /** Scroller to scroll though recyclerview fast. */
        private final FastScroller recyclerFastScroller;
        /** Title to shown if no data from model. */
        private final TextView noDataTitle;
        /** Description text that shows just under the title if no data. */
        private final TextView noDataDescription;
        /** Button if no data. */
        private final Button noDataButton;

        public ListViewHolder(View viewGroup) {
            super(viewGroup);
            // Each view is looked up by id in the container passed to the constructor. The private
            // fields stay readable to the outer class because this class is nested in it.
            recyclerView = viewGroup.findViewById(R.id.list);
            recyclerFastScroller = viewGroup.findViewById(R.id.fast_scroller);
            noDataTitle = viewGroup.findViewById(R.id.no_data_title);
            noDataDescription = viewGroup.findViewById(R.id.no_data_description);
            noDataButton = viewGroup.findViewById(R.id.no_data_button);
        }
    }

}
