/*
 * Shows one agenda day as a paged RecyclerView whose rows come from the parent fragment, which
 * must implement AgendaProvider. onCreateView builds the views, then loadListOrDataSource either
 * shows the cached or restored rows or starts a first load. Scrolling to the last row makes loadDs
 * request the next page, named by that row. isBusy stops requests from overlapping, and an empty
 * page stops further paging. Local broadcasts patch single rows in place. The receiver and scroll
 * listener live from onCreateView to onDestroyView, and viewHolder is null outside that span,
 * which load callbacks check before touching views.
 */
package com.prirero.android.fragments.agenda;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.adapters.decoration.AgendaDividerDecoration;
import com.prirero.android.adapters.decoration.AgendaDividerDecorationKt;
import com.prirero.android.adapters.recyclerviews.AgendaDayRecyclerAdapter;
import com.prirero.android.fragments.CoreFragment;
import com.prirero.android.helpers.ImageHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.models.agenda.BaseAgendaRowInfo;
import com.prirero.android.models.agenda.MasterAgendaRowInfo;
import com.prirero.android.models.ds.TypedSourceConsumer;
import com.prirero.android.models.navdoc.AgendaNavDoc;
import com.prirero.android.ui.views.CoreFragmentView;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.ScreenUtils;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.image.ImageLoader;

import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

public class AgendaDayFragment extends CoreFragment {

    /**
     * Argument key for the day index; getAgendaDayIndex reads it back, so instances should be
     * built through newInstance.
     */
    public static final String KEY_AGENDA_DAY_INDEX = "AgendaDayFragment#AgendaDayIndex";
    public static final String KEY_LIST = "list-items";
    /**
     * Saved-state key for lastLoadTimestamp; if it is missing on restore, the value reads as 0, so
     * any narrowing by the parent forces a reload.
     */
    private static final String BUNDLE_LAST_LOADING_TIMESTAMP = "AgendaDayFragment#lastLoadingTimestamp";
    /**
     * Kept across view recreation: onCreateView only builds a new adapter when this is null, so
     * rows loaded earlier survive a destroyed and recreated view.
     */
    protected AgendaDayRecyclerAdapter adapter;
    private AgendaListViewHolder viewHolder;
    private long lastLoadTimestamp; // A timestamp of the latest load, compared with the parent's last narrowing timestamp to decide whether to reload
    /**
     * Set once a page comes back as an empty list; nothing in this class clears it, so paging
     * stays off for the rest of this fragment instance.
     */
    private boolean disableLoadMore;
    private boolean isBusy = false;
    /**
     * Guards the automatic scroll to the current session so it happens at most once per fragment
     * instance, on the first load that returns rows.
     */
    private AtomicBoolean listScrolled = new AtomicBoolean(false);
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // this broadcast is used for triggering updates of rows in the list
            if (intent != null && intent.getAction() != null) {
                String target = null;
                // The payload is a serialized map whose "target" entry holds a row id; a missing
                // extra gives null and the action does nothing.
                @SuppressWarnings("unchecked") HashMap<String, Object> receivedData = (HashMap<String, Object>) intent.getSerializableExtra("data");
                switch (intent.getAction()) {
                    case "rowsUpdated":
                        if (receivedData != null) {
                            target = (String) receivedData.get("target");
                            // -1 tells tryUpdatingRow that it is searching the top-level list, so
                            // a match notifies its own position.
                            tryUpdatingRow(target, receivedData.get("updates"), adapter.getList(), -1);
                        }
                        break;
                    case "slotUpdated":
                        // The null check in the loop condition skips the search entirely when
                        // there is no payload. Only top-level master rows are matched: their
                        // inline rows are cleared and that position is rebound, stopping at the
                        // first match.
                        for (int i = 0; receivedData != null && i < adapter.getList().size(); i++) {
                            BaseAgendaRowInfo currentRow = adapter.getList().get(i);
                            if ("master".equalsIgnoreCase(currentRow.getRowType())
                                    && currentRow.getId().equalsIgnoreCase((String) receivedData.get("target"))) {
                                if (currentRow instanceof MasterAgendaRowInfo) {
                                    ((MasterAgendaRowInfo) currentRow).getInlineRows().clear();
                                }
                                adapter.notifyItemChanged(i);
                                break;
                            }
                        }
                }
            }
        }
    };

    /**
     * Depth-first search for the row whose id equals target, ignoring case. A master row with
     * inline rows is searched through recursion and is never matched itself. On a match, replace
     * is written to JSON bytes and merged into the existing row with readerForUpdating, so only
     * the fields present in replace change. Example: a target found among the inline rows of the
     * master at index 5 notifies position 5. Returns true once a row is updated.
     */
    private boolean tryUpdatingRow(String target, Object replace, List<BaseAgendaRowInfo> collection,
                                   int groupMasterRowIndex) {
        for (int i = 0; i < collection.size(); i++) {
            BaseAgendaRowInfo rowInfo = collection.get(i);
            if ("master".equalsIgnoreCase(rowInfo.getRowType())) {
                // Assumes every row whose type is "master" is a MasterAgendaRowInfo, or the cast
                // throws.
                MasterAgendaRowInfo masterRowInfo = (MasterAgendaRowInfo) rowInfo;
                if (masterRowInfo.getInlineRows() != null && !masterRowInfo.getInlineRows().isEmpty()) {
                    if (tryUpdatingRow(target, replace, masterRowInfo.getInlineRows(), i)) {
                        return true;
                    }
                    // Skips the id check for a master that has inline rows, even when no inline
                    // row matched.
                    continue;
                }
            }
            if (rowInfo.getId().equalsIgnoreCase(target)) {
                try {
                    ObjectMapperFactory.getObjectMapper()
                            .readerForUpdating(rowInfo)
                            .readValue(ObjectMapperFactory.getObjectMapper()
                                    .writeValueAsBytes(replace));

                    if (groupMasterRowIndex == -1) {
                        // main rows are indexed differently then inline rows
                        adapter.notifyItemChanged(i);
                    } else {
                        adapter.notifyItemChanged(groupMasterRowIndex);
                    }
                    return true;
                } catch (IOException e) {
                    PrireRoLog.e(AgendaDayFragment.class.toString(), "Parsing failed rows:update");
                    return false;
                }
            }
        }

        return false;
    }

    private RecyclerView.OnScrollListener listener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            LinearLayoutManager llm = (LinearLayoutManager)
                    viewHolder.recyclerView.getLayoutManager();
            if (llm != null && !isBusy && !disableLoadMore &&
                    // check that this is the end of list
                    (llm.findLastVisibleItemPosition() == adapter.getItemCount() - 1)) {
                BaseAgendaRowInfo lastRow = adapter.getList().get(llm.findLastVisibleItemPosition());
                // The last row carries the next page's parameters; when it has none, the end of
                // the data has been reached and nothing is requested.
                if (lastRow.getNextPage() != null) {
                    loadDs(lastRow.getNextPage());
                }

            }
        }
    };

    private void hideNoData() {
        viewHolder.noDataImage.setVisibility(View.GONE);
        viewHolder.noDataDescription.setVisibility(View.GONE);
    }


    /**
     * A null page means the first page, shown with the full-screen progress bar. Otherwise
     * it is the next page, shown with the adapter's loading row. isBusy keeps requests from
     * overlapping.
     */
    private void loadDs(Map<String, Object> page) {
        // A parent that is not an AgendaProvider makes this cast throw. A null parent shows the
        // empty state instead of loading.
        AgendaProvider agendaProvider = (AgendaProvider) getParentFragment();

        if (isBusy) {
            return;
        }
        if (agendaProvider == null) {
            showNoData();
            return;
        }

        isBusy = true;

        // The loading indicator matches the kind of request: an inline loading row for paging, the
        // full-screen bar for a first load.
        if (page != null) {
            adapter.setLoading(true);
        } else {
            viewHolder.progressBar.setVisibility(View.VISIBLE);
        }

        agendaProvider.getAgendaRows(getAgendaDayIndex(), page, new TypedSourceConsumer<List<BaseAgendaRowInfo>>() {

            @Override
            protected void onError() {
                // Only the indicators are reset on error; no empty state is shown, and
                // disableLoadMore is untouched, so scrolling can retry.
                super.onError();
                isBusy = false;
                if (page != null) {
                    adapter.setLoading(false);
                } else if (viewHolder != null) {
                    viewHolder.progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onTypedSourceLoaded(List<BaseAgendaRowInfo> rows) {

                isBusy = false;

                // A null result is not treated as empty here, so paging stays enabled after it.
                if (rows != null && rows.isEmpty()) {
                    // do not ask for more loads
                    disableLoadMore = true;
                }

                if (page != null) {
                    adapter.setLoading(false);
                } else if (viewHolder != null) {
                    viewHolder.progressBar.setVisibility(View.GONE);
                }
                // The view is gone: its next creation loads the page again.
                if (viewHolder == null) {
                    return;
                }

                // Rows are appended when this page has rows or earlier rows exist. An empty later
                // page therefore keeps the current list, and the empty state appears only when
                // both are empty.
                if ((rows != null && !rows.isEmpty()) ||
                        (adapter.getList() != null && !adapter.getList().isEmpty())) {
                    hideNoData();
                    adapter.addAll(rows);
                    // Compared with the parent's narrowing timestamp in loadListOrDataSource to
                    // decide whether cached rows are stale.
                    lastLoadTimestamp = System.currentTimeMillis();

                    if (rows == null || listScrolled.getAndSet(true)) {
                        return;
                    }
                    // Looks up the current or next session only within this page's rows and keeps
                    // the last matching index; without a match it scrolls to 0. Example: the id
                    // matches row 7, so position 7 is scrolled to.
                    String sessionId = AgendaDividerDecorationKt.findCurrentOrNextSessionId(adapter);
                    int indexOfNextSession = 0;
                    for (int i = 0; i < rows.size(); i++) {
                        BaseAgendaRowInfo row = rows.get(i);
                        if (row.getId().equals(sessionId)) {
                            indexOfNextSession = Math.max(indexOfNextSession, i);
                        }
                    }
                    viewHolder.recyclerView.scrollToPosition(indexOfNextSession);
                    // The negative dy moves the list back 16 dp, so the target row sits just below
                    // the top edge.
                    viewHolder.recyclerView.scrollBy(0, ScreenUtils.pxFromDp(requireContext(), 16) * -1);
                } else {
                    showNoData();
                }
            }
        });
    }

    /**
     * Decides between showing cached rows and reloading. A null list, which occurs when saved
     * state had no list, also forces a reload.
     */
    private void loadListOrDataSource(final List<BaseAgendaRowInfo> list) {
        AgendaProvider agendaProvider = (AgendaProvider) getParentFragment();

        // Reload when there is no parent, when filters were narrowed after this list was loaded,
        // or when there is nothing cached to show. The reloaded rows replace the cached ones.
        if (agendaProvider == null || agendaProvider.getLastNarrowingTimestamp() > lastLoadTimestamp || list == null || list.isEmpty()) {
            // Clearing first means the reload starts from an empty adapter, so new pages are not
            // appended to stale rows.
            adapter.setList(null);
            loadDs(null);
        } else {
            // post runs setList on the view's next message-queue turn, after onCreateView has
            // returned the view.
            viewHolder.getView().post(() -> adapter.setList(list));
        }

    }

    public static AgendaDayFragment newInstance(int agendaDayIndex) {
        AgendaDayFragment f = new AgendaDayFragment();

        Bundle args = new Bundle();
        args.putInt(AgendaDayFragment.KEY_AGENDA_DAY_INDEX, agendaDayIndex);
        // Stores the toolbar flag in the arguments as false, next to the day index.
        args.putBoolean("with_toolbar", false);
        f.setArguments(args);

        return f;
    }

    public int getAgendaDayIndex() {
        // getArguments is only set when the fragment is built through newInstance.
        return getArguments().getInt(KEY_AGENDA_DAY_INDEX);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        FrameLayout fl = (FrameLayout) inflater.inflate(R.layout.fragment_agenda_list, container, false);
        viewHolder = new AgendaListViewHolder(fl);

        // Reusing an existing adapter keeps rows when only the view is recreated; the recycler is
        // rebound to it below.
        if (adapter == null) {
            adapter = new AgendaDayRecyclerAdapter();
        }
        viewHolder.recyclerView.setAdapter(adapter);
        viewHolder.recyclerView.addOnScrollListener(listener);
        viewHolder.recyclerView.addItemDecoration(new AgendaDividerDecoration(requireContext()));

        // Copies the adapter's rows; a saved state replaces them with the serialized list and
        // timestamp written in onSaveInstanceState.
        List<BaseAgendaRowInfo> rows = new ArrayList<>(adapter.getList());
        if (savedInstanceState != null) {
            rows = (List<BaseAgendaRowInfo>) savedInstanceState.getSerializable(KEY_LIST);
            lastLoadTimestamp = savedInstanceState.getLong(BUNDLE_LAST_LOADING_TIMESTAMP);
        }
        loadListOrDataSource(rows);

        themeViews();
        PrireRoApplication app = PrireRoApplication.getInstance();
        // Both actions go to one receiver, so the single unregister in onDestroyView removes both.
        LocalBroadcastManager.getInstance(app).registerReceiver(updateReceiver, new IntentFilter("rowsUpdated"));
        LocalBroadcastManager.getInstance(app).registerReceiver(updateReceiver, new IntentFilter("slotUpdated"));
        return viewHolder.getView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        PrireRoApplication app = PrireRoApplication.getInstance();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(updateReceiver);
        viewHolder.recyclerView.removeOnScrollListener(listener);
        viewHolder.recyclerView.setAdapter(null); // clean the adapter to prevent it's lingering
        // Load callbacks check this null to avoid touching views that no longer exist.
        viewHolder = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getParentFragment() instanceof AgendaNavFragment) {
            AgendaNavFragment parentFragment = (AgendaNavFragment) getParentFragment();
            // Recomputed on each resume, so the bottom padding follows the parent's filter chip
            // visibility each time the page comes back.
            int newPadding = parentFragment.isFilterChipVisible() ? 80 : 8;
            int newPaddingPx = ScreenUtils.pxFromDp(requireContext(), newPadding);
            viewHolder.recyclerView.setPadding(0, 0, 0, newPaddingPx);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(BUNDLE_LAST_LOADING_TIMESTAMP, lastLoadTimestamp);
        // The list is written only when present; without it onCreateView gets a null list and
        // reloads.
        if (adapter != null && adapter.getList() != null)
            outState.putSerializable(KEY_LIST, adapter.getList());
    }

    protected void themeViews() {
        JsonNode themeDirectives = getNavThemeDirectives();
        viewHolder.noDataDescription.setTypeface(Typeface.DEFAULT, Typeface.BOLD);

        // Themes the list and the progress bar from the navigation theme directives; the bold
        // label typeface is set apart from them.
        Themer.themeRecyclerView("list", viewHolder.recyclerView, themeDirectives, true);
        Themer.themeEndlessProgressWheel("navigation_bar", viewHolder.progressBar, themeDirectives);


    }

    private void showNoData() {
        AgendaProvider agendaProvider = (AgendaProvider) getParentFragment();
        if (agendaProvider == null) {
            return;
        }

        // The icon and label are handled independently; each is hidden when its value is null or
        // empty.
        AgendaNavDoc.EmptyStateData content = agendaProvider.getEmptyStateData();

        if (content.getIcon() != null && !content.getIcon().isEmpty()) {
            String iconUrl;

            try {
                // A value with no scheme and no leading slash is relative and gets prefixed with
                // the active event's base URL. Example: "img/empty.png" becomes base +
                // "/img/empty.png", while "/img/empty.png" or a full URL is used as-is. The empty
                // check above makes charAt(0) safe.
                if (!content.getIcon().contains("://") && content.getIcon().charAt(0) != '/') {
                    iconUrl = PrireRoApplication.getInstance().getActiveEvent().getEventDatabase().getUrlBuilder().toUrlString()
                            .concat("/" + content.getIcon());
                } else {
                    iconUrl = content.getIcon();
                }
            } catch (CharacterCodingException e) {
                // Returning here skips the label branch, so the description keeps its previous
                // visibility and text.
                Timber.w(e);
                return;
            }
            ImageLoader.displayImage(iconUrl, viewHolder.noDataImage, new ImageLoader.ImageLoadingListener() {
                @Override
                public void onLoadingComplete(@Nullable Drawable drawable) {
                    // The image is shown only once loading succeeds; the drawable is turned into a
                    // bitmap before it is set.
                    viewHolder.noDataImage.setVisibility(View.VISIBLE);
                    Bitmap bitmap = ImageHelper.createBitmapFromDrawable(drawable);
                    viewHolder.noDataImage.setImageBitmap(bitmap);
                }

                @Override
                public void onLoadingFailed(@Nullable Exception e) {
                    viewHolder.noDataImage.setVisibility(View.GONE);
                }
            });
        } else {
            viewHolder.noDataImage.setVisibility(View.GONE);
        }
        if (content.getLabel() != null && !content.getLabel().isEmpty()) {
            viewHolder.noDataDescription.setVisibility(View.VISIBLE);
            // The label is passed through TrHelper.find before display, with the empty-state data
            // fetched again from the provider.
            String caption = TrHelper.getInstance().find(agendaProvider.getEmptyStateData().getLabel());
            viewHolder.noDataDescription.setText(caption);
        } else {
            viewHolder.noDataDescription.setVisibility(View.GONE);
        }
    }

    @Override
    public void setTitle() {

    }

    /**
     * Holds direct references to the four views of fragment_agenda_list, looked up once per
     * inflated layout.
     */
    public static class AgendaListViewHolder extends CoreFragmentView.FragmentViewHolder {

        final RecyclerView recyclerView;
        final ProgressBar progressBar;
        final ImageView noDataImage;
        final TextView noDataDescription;

        public AgendaListViewHolder(View rootView) {
            super(rootView);

            recyclerView = (RecyclerView) rootView.findViewById(R.id.list);
            progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
            noDataImage = (ImageView) rootView.findViewById(R.id.noDataImage);
            noDataDescription = (TextView) rootView.findViewById(R.id.noDataDescription);
        }
    }
}
