/*
 * Shows a list of blocks fetched from the nav document's data source in a RecyclerView, with
 * pull-to-refresh, endless-scroll paging, an optional search action view and live updates from nav
 * events. loadBlocks and loadMore write the search term or page payload into the data source's
 * params map, fill either the full list or the search list, and copy the active one into
 * adapterCollection, which the adapter renders. App reload notifications come in through the
 * receiver built by getAppReloadReceiver and are dispatched by onNotificationData to insert,
 * remove, new-content, reload and loading handlers. isBusy is raised when a load starts and
 * cleared in onDsResult. onReloadTriggered does nothing until onCreateView has created the lists
 * and the adapter.
 */
package com.prirero.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.adapters.recyclerviews.BlocksListRecyclerAdapter;
import com.prirero.android.adapters.recyclerviews.EndlessScroll;
import com.prirero.android.appreload.BaseAppReloadReceiver;
import com.prirero.android.appreload.receivers.AppReloadReceiver;
import com.prirero.android.appscripts.core.ErrorResultException;
import com.prirero.android.dialogs.NoInternetDialog;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.block.BlockInfo;
import com.prirero.android.models.ds.SourceLoader;
import com.prirero.android.models.navdoc.BlocksListNavDoc;
import com.prirero.android.ui.views.BlocksListFragmentView;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.analytics.AnalyticManager;
import com.prirero.android.utils.analytics.events.SearchEvent;
import com.prirero.player.controller.autoplay.PrireRoPlayerControllerAutoPlayListener;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Gets data from type source data-source and presents it in
 * {@link BlocksListRecyclerAdapter}.
 */
public class BlocksListNavFragment extends ScrollableNavFragment<BlocksListNavDoc, BlocksListFragmentView> implements EndlessScroll {
    protected static final String TAG = BlocksListNavFragment.class.getSimpleName();

    //NAV EVENTS
    public static final String RELOAD_ON_INSERT = "blocks:insert";
    public static final String RELOAD_ON_REMOVE = "blocks:remove";
    public static final String RELOAD_ON_UPDATE = "blocks:update";
    public static final String NEW_CONTENT = "blocks:new-content";
    public static final String RELOAD_WITH = "reload-with";
    public static final String SET_LOADING = "set-loading";

    /**
     * Error string compared in the search failure path of loadBlocks; on a match the search view
     * is collapsed and its query cleared.
     */
    public static final String ERROR_NO_CONNECTION = "No connection";

    /**
     * Keys read from nav event data maps; KEY_SEARCH, KEY_PAGE and KEY_RELOAD_WITH_PARAMS are also
     * written into the data source params map.
     */
    public static final String KEY_VALUE = "value";
    public static final String KEY_TARGET = "target";
    public static final String KEY_BLOCKS = "blocks";
    public static final String KEY_PARAMS = "params";
    public static final String KEY_PAGE = "page";
    public static final String KEY_ADD_TO = "add_to";
    public static final String KEY_SEARCH = "search";
    public static final String KEY_RELOAD_WITH_PARAMS = "reload_with_params";
    public static final String KEY_ACTION_LABEL = "action_label";

    /**
     * True from the start of loadBlocks, loadMore or onReloadTriggered until onDsResult runs;
     * isBusy() reports it and refreshPage refuses to reload while it is set.
     */
    private boolean isBusy = false;

    /**
     * The unfiltered list; searchBlocks below holds the results of the current query. Both are
     * created in onCreateView only when null, so they keep their contents when the view is
     * rebuilt.
     */
    private List<BlockInfo> blocks;
    private List<BlockInfo> searchBlocks;

    private MenuItem searchMenuItem;
    private SearchView searchView;
    /**
     * Updated on every keystroke and set in onCreate from saved state or the nav doc; when
     * non-empty, loads are treated as searches.
     */
    private String searchQuery;

    private static final int NOT_FOUND = -1;

    /**
     * True unless the app bar is fully collapsed; applied again when the view is rebuilt while
     * blocks are still in memory.
     */
    private boolean headerExpanded;

    /**
     * The recycler adapter.
     */
    private BlocksListRecyclerAdapter adapter;
    /**
     * Never reassigned, only cleared and refilled with the list currently on screen, since this
     * instance is the one given to the adapter.
     */
    private List<BlockInfo> adapterCollection = new ArrayList<>();

    private PrireRoPlayerControllerAutoPlayListener scrollListener = new PrireRoPlayerControllerAutoPlayListener(); // Autoplay & autopause for media blocks
    /**
     * Set by a RELOAD_WITH event and written into the params by onReloadTriggered; nothing shown
     * resets it, so later reloads send it again.
     */
    private Object reloadWithParams;
    /**
     * The page value present in the params when the list was first created. loadMore removes
     * KEY_PAGE after each page, so onReloadTriggered puts this value back to repeat the first
     * request.
     */
    private Object initialPaginationInfo;
    /**
     * Gathers blocks from NEW_CONTENT events; they are only collected here and cleared on reload,
     * while the list itself is fetched again from the source.
     */
    private ArrayList<BlockInfo> newBlocks;

    /**
     * Set when the load-new button is tapped so the next successful load scrolls to the top; reset
     * in onDsResult.
     */
    private boolean isNewContent;

    public BlocksListNavFragment() {
    }

    /**
     * Method dealing with insert notification if insertion was successful.
     * This method will add given block into list of all items and
     * to the adapter collection so it can be viewed by user.
     *
     * @param block New block which was inserted into ds.
     * @param data  Map passed to insert notification with additional info.
     */
    private void addBlockOnTopOrBottom(BlockInfo block, HashMap<String, Object> data) {
        // A case-insensitive "bottom" under add_to appends, so "Bottom" appends too; any other or
        // missing value inserts at position 0.
        if (data.get(KEY_ADD_TO) != null && ((String) data.get(KEY_ADD_TO)).equalsIgnoreCase("bottom")) {
            blocks.add(block);
            // The new block goes last in what is shown, the full list or search results.
            adapterCollection.add(block);
            // Only the appended position is announced, so existing rows are not rebound.
            adapter.notifyItemInserted(adapterCollection.size() - 1);
        } else {
            blocks.add(0, block);
            adapterCollection.add(0, block);
            adapter.notifyItemInserted(0);
            // Scrolls up so the block inserted at the top is visible.
            navView.getViewHolder().recyclerView.smoothScrollToPosition(0);
        }
        // Decorations depend on neighbouring items, so they are redrawn after every insert.
        navView.invalidateAdapterDecorations();
    }

    /**
     * Method dealing with insert notification if insertion was successful.
     * This method will add given blocks into list of all items and then
     * refill the adapter collection from it so they can be viewed by user.
     *
     * @param list Collection of Items which needs to be inserted into main collection
     * @param data Map passed to insert notification with additional info. Used for determining
     *             if those items should be added to top or bottom depending on {@link BlocksListNavFragment#KEY_ADD_TO}
     */
    private void addBlocksOnTopOrBottom(List<BlockInfo> list, HashMap<String, Object> data) {
        // Same add_to rule as the single-block insert: "bottom" appends, anything else prepends
        // the whole list in order.
        if (data.get(KEY_ADD_TO) != null && ((String) data.get(KEY_ADD_TO)).equalsIgnoreCase("bottom")) {
            blocks.addAll(list);
        } else {
            blocks.addAll(0, list);
        }
        // The display is rebuilt from the full list even if search results were showing, and a
        // full refresh is used since many positions move at once.
        adapterCollection.clear();
        adapterCollection.addAll(blocks);
        adapter.notifyDataSetChanged();
        navView.invalidateAdapterDecorations();
    }

    @SuppressLint("CheckResult")
    private void loadBlocks() {
        // Can be reached after the view is gone; nothing is requested then.
        if (navView == null) {
            return;
        }

        // Decided once per call; the callbacks capture this value, so typing a new query during a
        // load does not change which list receives the result.
        boolean isSearch = !TextUtils.isEmpty(searchQuery);
        isBusy = true;
        navView.getSwipeRefreshLayout().setRefreshing(true);

        if (isSearch) {
            // The query reaches the source through the shared params map; it is removed for plain
            // loads so an earlier query is not sent again.
            navDoc.getDataSource().getParams().put(KEY_SEARCH, searchQuery);
        } else {
            navDoc.getDataSource().getParams().remove(KEY_SEARCH);
        }

        trackDsLoadStart();

        // The request runs on the io scheduler; both the success and error callbacks end in
        // onDsResult, which clears isBusy and stops the refresh spinner.
        SourceLoader.forDataSource(navDoc.getDataSource(), navDoc.getId())
                .load(new TypeReference<List<BlockInfo>>() {
                })
                .subscribeOn(Schedulers.io())
                .subscribe(blocks -> {
                    // We received data from source, let's update our list
                    if (isSearch) {
                        // Only the list that matches the request type is replaced, so the full
                        // list survives a search and showOriginalBlocks can show it again.
                        searchBlocks.clear();
                        searchBlocks.addAll(blocks);
                    } else {
                        this.blocks.clear();
                        this.blocks.addAll(blocks);
                    }

                    adapterCollection.clear();
                    adapterCollection.addAll(isSearch ? searchBlocks : this.blocks);

                    adapter.notifyDataSetChanged();

                    // Scrolls to the top for a new search or after the load-new button; an
                    // ordinary refresh keeps the scroll position.
                    if ((isSearch || isNewContent) && navView.getViewHolder() != null) {
                        navView.getViewHolder().recyclerView.smoothScrollToPosition(0);
                    }

                    onDsResult();
                }, throwable -> {
                    Timber.e(throwable);

                    // Only failed searches get special handling: handleCase passes an error
                    // string, and a no-connection error resets the search view so the full list is
                    // shown again.
                    if (isSearch) {
                        ErrorResultException.handleCase(throwable, error -> {
                            switch (error) {
                                case ERROR_NO_CONNECTION:
                                    if (searchMenuItem != null) {
                                        MenuItemCompat.collapseActionView(searchMenuItem);
                                    }
                                    if (searchView != null) {
                                        searchView.setQuery("", false);
                                        searchView.setIconified(true);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        });
                    }
                    // Failures end the load the same way as successes, so the spinner stops either
                    // way.
                    onDsResult();
                });
    }

    /**
     * After load is complete there are few useful actions to perform like reseting current flags
     * or notifying some widgets about current state and making them respond to it.
     */
    private void onDsResult() {
        // The flags and spinner are reset only while a view exists.
        if (navView != null) {
            trackDsLoadFinished();
            isBusy = false;
            isNewContent = false;
            navView.getSwipeRefreshLayout().setRefreshing(false);
            navView.invalidateAdapterDecorations();
        }
    }

    /**
     * Shows the button which reloads the list when new items are available.
     *
     * @param buttonLabel A String representing the content of The button
     *                    displayed when there are new items available.
     */
    private void onNewItemsAvailable(String buttonLabel) {

        // The view or its holder may not exist yet, so the button lookup is null-safe and the
        // method returns quietly.
        final BlocksListFragmentView.BlocksListViewHolder viewHolder = navView != null
                ? navView.getViewHolder()
                : null;

        if (viewHolder == null || viewHolder.newBlocksTextView == null) return;

        final TextView loadNewButton = viewHolder.newBlocksTextView;

        loadNewButton.setText(buttonLabel);
        toggleLoadNewVisibility(true);

        // The listener removes itself before refreshing so a second tap during the animation
        // cannot start another reload; onReloadTriggered then hides the button.
        loadNewButton.setOnClickListener(v -> {
            isNewContent = true;
            loadNewButton.setOnClickListener(null);
            refreshPage();
        });
    }

    /**
     * Method dealing with data on the Notification object
     *
     * @param trigger Id of the nav-event object
     * @param data    The data object passed with the nav-event
     */
    private void onNotificationData(String trigger, HashMap<String, Object> data) {

        // Maps the trigger string to a case number; an unknown trigger keeps -1 and falls to the
        // default branch, which reloads.
        int triggerId = -1;
        // For most events this is compared case-insensitively with the nav doc id; for a remove
        // event it is the id of the block to delete.
        String targetId = (String) data.get(KEY_TARGET);

        switch (trigger) {
            case RELOAD_ON_INSERT:
                triggerId = 0;
                break;
            case RELOAD_ON_REMOVE:
                triggerId = 1;
                break;
            case NEW_CONTENT:
                triggerId = 2;
                break;
            case RELOAD_ON_UPDATE:
                triggerId = 3;
                break;
            case RELOAD_WITH:
                triggerId = 4;
                break;
            case SET_LOADING:
                triggerId = 5;
                break;
        }

        switch (triggerId) {
            // RELOAD ON INSERT
            case 0:
                // Insert events for other lists are ignored. An array under KEY_BLOCKS is
                // preferred; Jackson's convertValue yields null when the key is absent, and then a
                // single block under "block" is inserted.
                if (navDoc.getId().equalsIgnoreCase(targetId)) {
                    BlockInfo[] insertedBlocks = ObjectMapperFactory.getObjectMapper().convertValue(data.get(KEY_BLOCKS), BlockInfo[].class);
                    if (insertedBlocks != null) {
                        BlocksListNavFragment.this.addBlocksOnTopOrBottom(Arrays.asList(insertedBlocks), data);
                    } else {
                        BlocksListNavFragment.this.addBlockOnTopOrBottom(
                                ObjectMapperFactory.getObjectMapper().convertValue(data.get("block"), BlockInfo.class),
                                data
                        );
                    }
                }
                break;
            // RELOAD ON REMOVE
            case 1:
                // Not limited to this nav doc: the block is looked up by id in both lists. Its
                // index in a list equals its adapter position only when that list is on screen, so
                // the search param decides which removal is also applied to adapterCollection.
                int originalCollectionIndex = BlocksListNavFragment.this.findInCollection(targetId, blocks);
                int searchCollectionIndex = BlocksListNavFragment.this.searchBlocks != null ? BlocksListNavFragment.this.findInCollection(targetId, searchBlocks) : NOT_FOUND;
                if (originalCollectionIndex != NOT_FOUND) {
                    blocks.remove(originalCollectionIndex);

                    // No search param means the full list is on screen; e.g. a block at index 3 of
                    // blocks is removed from adapter position 3.
                    if (navDoc.getDataSource().getParams().get(KEY_SEARCH) == null) {
                        adapterCollection.remove(originalCollectionIndex);
                        adapter.notifyItemRemoved(originalCollectionIndex);
                        navView.invalidateAdapterDecorations();
                    }
                }

                if (searchCollectionIndex != NOT_FOUND) {
                    searchBlocks.remove(searchCollectionIndex);
                    if (navDoc.getDataSource().getParams().get(KEY_SEARCH) != null) {
                        adapterCollection.remove(searchCollectionIndex);
                        adapter.notifyItemRemoved(searchCollectionIndex);
                        navView.invalidateAdapterDecorations();
                    }
                }
                break;
            // NEW CONTENT
            case 2:
                if (navDoc.getId().equalsIgnoreCase(targetId)) {
                    // Blocks from several NEW_CONTENT events accumulate until the next reload
                    // clears them.
                    if (newBlocks == null) {
                        newBlocks = new ArrayList<>();
                    }

                    final ObjectMapper objectMapper = ObjectMapperFactory.getObjectMapper();

                    // Each raw map in the event's block list is converted to a BlockInfo one by
                    // one.
                    for (Object object : (ArrayList) data.get(KEY_BLOCKS)) {
                        newBlocks.add(objectMapper.convertValue(object, BlockInfo.class));
                    }

                    // The button label comes from action_label in the event data.
                    onNewItemsAvailable((String) data.get(KEY_ACTION_LABEL));
                }
                break;
            // RELOAD ON UPDATE
            case 3:
                //TODO not yet implemented
                break;
            // RELOAD WITH
            case 4:
                if (navDoc.getId().equalsIgnoreCase(targetId)) {
                    // Pass these params to onReloadTriggered() via a member variable
                    reloadWithParams = data.get(KEY_PARAMS);
                    onReloadTriggered();
                }
                break;
            // SET LOADING
            case 5:
                if (navDoc.getId().equalsIgnoreCase(targetId)) {
                    // The value is converted to a Boolean and drives the refresh spinner directly,
                    // without starting a load.
                    Boolean value = ObjectMapperFactory.getObjectMapper().convertValue(data.get(KEY_VALUE), Boolean.class);

                    navView.getSwipeRefreshLayout().setRefreshing(value);
                }
                break;
            default:
                // Unknown triggers fall back to a full reload.
                onReloadTriggered();
                break;
        }
    }

    /**
     * Linear search comparing ids case-insensitively; returns the first matching index or
     * NOT_FOUND.
     */
    private int findInCollection(String id, List<BlockInfo> collection) {
        for (int i = 0; i < collection.size(); i++) {

            BlockInfo block = collection.get(i);
            String otherBlockId = block.getId();

            if (otherBlockId.equalsIgnoreCase(id)) return i;
        }
        return NOT_FOUND;
    }

    /**
     * Removes the blocks with ids given in this method from list, keeping all others.
     *
     * @param blockIds Those Are ids of Blocks which should be removed from
     *                 adapter collection.
     */
    @SuppressLint("CheckResult")
    private void keepAllExcept(ArrayList<String> blockIds) {
        // Emits the blocks whose ids are in blockIds, maps each to its index in blocks on the
        // computation scheduler, and on the main thread removes it, refills adapterCollection from
        // blocks and announces the removal.
        Observable.fromIterable(blocks)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .filter(block -> blockIds.contains(block.getId()))
                .map(block -> blocks.indexOf(block))
                .subscribe(index -> {
                    blocks.remove(blocks.get(index));
                    this.adapterCollection.clear();
                    adapterCollection.addAll(blocks);
                    adapter.notifyItemRemoved(index);
                    navView.invalidateAdapterDecorations();
                }, error -> {
                    Timber.e(error);
                });
    }

    /**
     * Removes all blocks from list except ones with ids given in this method.
     *
     * @param blockIds Those Are ids of Blocks which should stay in adapter
     *                 collection, rest will be removed.
     */
    @SuppressLint("CheckResult")
    private void removeAllExcept(ArrayList<String> blockIds) {
        // Emits the blocks whose ids are not in blockIds, so only listed blocks are meant to
        // remain; each is located by index, removed on the main thread, and adapterCollection is
        // refilled from blocks.
        Observable.fromIterable(blocks)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .filter(block -> !blockIds.contains(block.getId())) //Element will be included if predicate returns TRUE
                .map(block -> blocks.indexOf(block))
                .subscribe(index -> {
                    blocks.remove(blocks.get(index));
                    this.adapterCollection.clear();
                    adapterCollection.addAll(blocks);
                    adapter.notifyItemRemoved(index);
                    navView.invalidateAdapterDecorations();
                }, error -> {
                    Timber.e(error);
                });
    }

    /**
     * Will reload collection of blocks with search params.
     * Responsible for calling API.
     *
     * @param query Word or phrase given by user to search for content.
     */
    @SuppressLint("CheckResult")
    private void search(String query) {
        // The scroll position is saved before searching so showOriginalBlocks can restore it when
        // search is closed.
        searchQuery = query;
        navView.saveScroll();
        loadBlocks();
    }

    /**
     * Switches the display back to the full list: fetches it if it is empty, otherwise restores
     * the scroll position saved by search.
     */
    private void showOriginalBlocks() {

        adapterCollection.clear();
        adapterCollection.addAll(blocks);

        adapter.notifyDataSetChanged();
        navView.invalidateAdapterDecorations();
        if (blocks.isEmpty()) {
            loadBlocks();
        } else {
            navView.loadScroll();
        }
    }

    /**
     * Toggles the visibility of  a button in the ui which can be pressed in order to
     * update the recycler view when new content becomes available
     *
     * @param isVisible whether the button should be shown
     */
    private void toggleLoadNewVisibility(final boolean isVisible) {

        final BlocksListFragmentView.BlocksListViewHolder viewHolder = navView != null
                ? navView.getViewHolder()
                : null;

        if (viewHolder == null)
            return;

        final TextView loadButton = viewHolder.newBlocksTextView;

        // Nothing happens when the button is already in the requested state, so repeated calls do
        // not restart the animation.
        if ((loadButton.getVisibility() == View.VISIBLE && isVisible) || (loadButton.getVisibility() == View.GONE && !isVisible))
            return;

        // Start values: showing begins transparent at half size, hiding begins at 0.95 alpha and
        // full size.
        loadButton.setAlpha(isVisible ? 0f : 0.95f);
        loadButton.setScaleX(isVisible ? 0.5f : 1f);
        loadButton.setScaleY(isVisible ? 0.5f : 1f);

        ViewPropertyAnimator load = loadButton.animate()
                .alpha(isVisible ? 0.95f : 0f)
                .scaleX(isVisible ? 1f : 0.5f)
                .scaleY(isVisible ? 1f : 0.5f)
                .setListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        super.onAnimationEnd(animator);
                        // The button is removed from layout only at the end so the fade-out is
                        // visible, and its listener is dropped so a hidden button cannot reload.
                        if (!isVisible) {
                            loadButton.setVisibility(View.GONE);
                            loadButton.setOnClickListener(null);
                        }
                    }

                    @Override
                    public void onAnimationStart(Animator animator) {
                        super.onAnimationStart(animator);
                        // Made visible at the start so the fade-in can be seen.
                        if (isVisible) {
                            loadButton.setVisibility(View.VISIBLE);
                        }
                    }
                }).setDuration(300L);

        load.start();
    }

    /**
     * Recorded when the search icon is tapped, before any query is entered.
     */
    private void trackSearchEvent() {
        // TODO:: check why we are passing false value.
        AnalyticManager.getInstance().add(new SearchEvent(false));
    }

    @Override
    public boolean providesOptionsMenu() {
        return true;
    }

    @Override
    public boolean isBusy() {
        // Reports whether a load started here has not yet finished.
        return isBusy;
    }

    @Override
    @SuppressLint("CheckResult")
    public void loadMore(Map<String, Object> payload) {
        // The payload is sent under KEY_PAGE for this request only and removed on both success and
        // failure, so later plain loads do not repeat it.
        isBusy = true;
        adapter.setLoading(true);
        navDoc.getDataSource().getParams().put(KEY_PAGE, payload);

        SourceLoader.forDataSource(navDoc.getDataSource(), navDoc.getId())
                .load(new TypeReference<List<BlockInfo>>() {
                })
                .subscribeOn(Schedulers.io())
                .subscribe(blocks -> {

                    adapter.setLoading(false);
                    navDoc.getDataSource().getParams().remove(KEY_PAGE);

                    // Pages are appended to the search list when a search param is set, otherwise
                    // to the full list, and always to adapterCollection.
                    if (blocks != null) {
                        if (navDoc.getDataSource().getParams().get(KEY_SEARCH) != null) {
                            searchBlocks.addAll(blocks);
                        } else {
                            this.blocks.addAll(blocks);
                        }

                        adapterCollection.addAll(blocks);
                        // Read after adapterCollection grew: with 20 rows shown and 10 new, a
                        // count of 30 gives range start 20 and length 10.
                        adapter.notifyItemRangeInserted(adapter.getItemCount() - blocks.size(), blocks.size());

                        onDsResult();
                    }
                }, throwable -> {
                    Timber.e(throwable);
                    adapter.setLoading(false);
                    navDoc.getDataSource().getParams().remove(KEY_PAGE);
                    onDsResult();
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A saved query wins; with saved state but no stored query, searchQuery is null rather
        // than the nav doc's term.
        if (savedInstanceState != null) {
            searchQuery = savedInstanceState.getString("search_query");
        } else {
            searchQuery = navDoc.getSearchTerm();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered each time the view is built and unregistered in onDestroyView, so the two
        // calls stay paired.
        LocalBroadcastManager.getInstance(PrireRoApplication.getInstance()).registerReceiver(
                updateAdapterReceiver,
                new IntentFilter("BlocksListRecyclerAdapter#UpdateAdapter"));

        final ViewGroup layout = (ViewGroup) inflateFragmentView(
                inflater,
                container,
                R.layout.fragment_blocks_list_nav
        );

        navView = new BlocksListFragmentView(this, navDoc, layout);

        // Lists survive view recreation, so they are created only on first use.
        if (searchBlocks == null) {
            searchBlocks = new ArrayList<>();
        }

        if (blocks == null) {
            blocks = new ArrayList<>();
            // Captures the page value of the first load before loadMore can change or remove
            // KEY_PAGE.
            if (navDoc.getDataSource().getParams() != null && navDoc.getDataSource().getParams().get(KEY_PAGE) != null) {
                initialPaginationInfo = navDoc.getDataSource().getParams().get(KEY_PAGE);
            }
        } else {
            // There's already blocks in memory, let's restore full header state
            navView.setAppBarExpanded(headerExpanded);
        }

        // Runs on every view creation, so the list is fetched again even when blocks are already
        // in memory.
        loadBlocks();

        // The adapter is created once and reused across view recreation, backed by
        // adapterCollection.
        if (adapter == null) {
            adapterCollection.clear();
            adapterCollection.addAll(blocks);

            adapter = new BlocksListRecyclerAdapter(adapterCollection, getNavThemeDirectives());
        }

        navView.setAdapter(adapter);
        navView.setAppBarOffsetListener((appBarLayout, verticalOffset) -> {
            // Collapsed exactly when the offset magnitude equals the scroll range: with range 200,
            // offset -200 gives false and -50 gives true.
            headerExpanded = Math.abs(verticalOffset) != appBarLayout.getTotalScrollRange();
        });

        navView.setupViews();
        navView.themeViews();

        // Hooks autoplay and autopause of media blocks to the recycler; released in onDestroyView.
        scrollListener.setupWith(navView.getViewHolder().recyclerView);

        return navView.getView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Pairs with the registration in onCreateView.
        LocalBroadcastManager.getInstance(PrireRoApplication.getInstance()).unregisterReceiver(updateAdapterReceiver);
        scrollListener.onDestroyView();

        if (searchView != null) {
            // Clears the listeners set in addSearchViewListeners so they do not fire once the view
            // is gone.
            searchView.setOnCloseListener(null);
            searchView.setOnQueryTextListener(null);
            searchView.setOnSearchClickListener(null);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    @NonNull
    protected BaseAppReloadReceiver getAppReloadReceiver() {
        // A document change and a plain notify both reload; nav events with data go to
        // onNotificationData.
        return new AppReloadReceiver() {
            @Override
            protected void onDocumentChanged(@NonNull HashMap<String, Object> rawDocument) {
                BlocksListNavFragment.this.onReloadTriggered();
            }

            @Override
            protected void onNotify() {
                BlocksListNavFragment.this.onReloadTriggered();
            }

            @Override
            protected void onNotificationData(String trigger, HashMap<String, Object> data) {
                BlocksListNavFragment.this.onNotificationData(trigger, data);
            }
        };
    }

    @Override
    protected void onReloadTriggered() {
        // Only reload for the source if the blocks have already been inited
        if (blocks == null || adapter == null) {
            return;
        }
        // Set here as well as in loadBlocks so the busy state begins before the params are
        // changed.
        isBusy = true;
        if (navDoc.getDataSource().getParams() != null) {
            // Restores the first page value, which can be null, and adds any params from a
            // RELOAD_WITH event.
            navDoc.getDataSource().getParams().put(KEY_PAGE, initialPaginationInfo);
            if (reloadWithParams != null) {
                navDoc.getDataSource().getParams().put(KEY_RELOAD_WITH_PARAMS, reloadWithParams);
            }
        }

        // A reload makes pending new content obsolete, so the button is hidden and the gathered
        // blocks dropped.
        toggleLoadNewVisibility(false);

        if (newBlocks != null) {
            newBlocks.clear();
        }

        // A non-empty query reloads through search, which also saves the scroll position.
        if (TextUtils.isEmpty(searchQuery)) {
            loadBlocks();
        } else {
            search(searchQuery);
        }
    }

    @Override
    @NonNull
    protected RecyclerView getRecyclerView() {
        // Valid only while the view exists, since the holder belongs to navView.
        return navView.getViewHolder().recyclerView;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-empty query is stored, matching the key that onCreate reads back.
        if (!TextUtils.isEmpty(searchQuery)) {
            outState.putString("search_query", searchQuery);
        }
    }

    public void refreshPage() {

        // A swipe while busy only stops its spinner; the running load finishes normally.
        if (this.isBusy) {
            navView.getSwipeRefreshLayout().setRefreshing(false);
            return;
        }

        onReloadTriggered();
    }

    @Override
    public void setNavMenu() {

        final Menu menu = this.inflateMenu(R.menu.list_nav_options);

        hideFiltersMenu(menu);

        boolean searchable = navDoc != null && navDoc.isSearchable();

        this.searchMenuItem = menu.findItem(R.id.menu_search);

        // Non-searchable lists hide the search item; searchable ones get a translated title and a
        // configured search view.
        if (!searchable) {
            this.searchMenuItem.setVisible(false);
        }

        if (searchable) {
            if (this.searchMenuItem == null) {
                return;
            }
            // The title comes from the translation key general.search.
            this.searchMenuItem.setTitle(getTrHelper().find("general.search"));
            initSearchView();
        }
        Themer.themeMenuIcons(menu);

        super.setNavMenu();
    }

    private void hideFiltersMenu(Menu menu) {
        MenuItem filterItem = menu.findItem(R.id.menu_filtering_trigger);
        if (filterItem != null) {
            filterItem.setVisible(false);
        }
    }

    private void initSearchView() {
        searchView = (SearchView) MenuItemCompat.getActionView(this.searchMenuItem);
        Themer.themeSearchView(searchView);
        this.searchView.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_VARIATION_FILTER);
        this.searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // Integer.MAX_VALUE lets the expanded search view take the full toolbar width.
        this.searchView.setMaxWidth(Integer.MAX_VALUE);

        addSearchViewListeners();

        showSearchTextIfNecessary();
    }

    public void addSearchViewListeners() {

        this.searchView.setOnSearchClickListener(v -> trackSearchEvent());

        // Closing search drops the search param and returns to the full list; returning false
        // keeps SearchView's default close handling.
        this.searchView.setOnCloseListener(() -> {
            navDoc.getDataSource().getParams().remove(KEY_SEARCH);
            showOriginalBlocks();
            return false;
        });

        this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                DeviceHelper.forceHideKeyboard(getActivity());

                // When offline a dialog is shown instead of searching, and its callback resets the
                // search view to its iconified, empty state.
                if (!NetworkHelper.isOnline()) {
                    NoInternetDialog dialog = new NoInternetDialog();
                    dialog.setNoInternetDialogListener(() -> {
                        if (BlocksListNavFragment.this.searchView != null) {
                            BlocksListNavFragment.this.searchView.setQuery("", false);
                            BlocksListNavFragment.this.searchView.setIconified(true);
                        }
                    });
                    dialog.show(getFragmentManager(), "no_internet_dialog");
                    return true;
                }

                // searchQuery is kept equal to the typed text by onQueryTextChange, so it matches
                // the submitted query here.
                search(searchQuery);
                BlocksListNavFragment.this.searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke only updates the stored query; a search runs only on submit.
                searchQuery = newText;
                return true;
            }
        });
    }

    public void showSearchTextIfNecessary() {
        // Shows a restored query in the expanded view without submitting it, and clears focus so
        // the keyboard does not open.
        if (!TextUtils.isEmpty(searchQuery)) {
            searchView.setQuery(searchQuery, false);
            searchView.setIconified(false);
            searchView.clearFocus();
        }
    }

    /**
     * Listens for adapter update broadcasts: a position extra refreshes that single row, its
     * absence refreshes the whole list.
     */
    private BroadcastReceiver updateAdapterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (adapter != null) {
                if (intent.hasExtra("BlocksListRecyclerAdapter#UpdateAdapterPosition")) {
                    int index = intent.getIntExtra("BlocksListRecyclerAdapter#UpdateAdapterPosition", NOT_FOUND);
                    // The default NOT_FOUND means a broadcast with an unusable position changes
                    // nothing.
                    if (index > NOT_FOUND) {
                        adapter.notifyItemChanged(index);
                        navView.invalidateAdapterDecorations();
                    }
                } else {
                    adapter.notifyDataSetChanged();
                    navView.invalidateAdapterDecorations();
                }
            }
        }
    };

    @Override
    protected void initAnalyticsTracking() {
        super.initAnalyticsTracking();
        // The data source is attached to the analytics nav event only when the nav doc has one.
        if (navDoc != null && navDoc.getDataSource() != null ) {
            analyticsNavEvent.setDs(navDoc.getDataSource());
        }
    }
}
