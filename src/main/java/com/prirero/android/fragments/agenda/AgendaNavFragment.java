/*
 * Shows an agenda as a pager with one page per enabled calendar day, fed by two separately loaded
 * data sources: a calendar and, when enabled, filter categories. The pager is built or refreshed
 * only once the calendar has days and the filters have loaded (or filtering is off). Because
 * disabled days get no page, calendarIndices and pagerOffset translate between pager positions and
 * calendar days for the calendar picker. The pager adapter receives this fragment as its
 * AgendaProvider, and getAgendaRows writes the current pagination, selected filters and search
 * text into the nav doc's data-source params before each load.
 */
package com.prirero.android.fragments.agenda;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.widget.SearchView;
import androidx.core.util.Pair;
import androidx.core.view.MenuItemCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.navigation.NavBackStackEntry;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.viewpager.widget.ViewPager;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.adapters.AgendaViewPagerAdapter;
import com.prirero.android.appreload.BaseAppReloadReceiver;
import com.prirero.android.appreload.receivers.delayed.DelayedAppReloadReceiver;
import com.prirero.android.fragments.NavFragment;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.agenda.BaseAgendaRowInfo;
import com.prirero.android.models.agenda.CalendarInfo;
import com.prirero.android.models.ds.SourceLoader;
import com.prirero.android.models.ds.TypedSourceConsumer;
import com.prirero.android.models.navdoc.AgendaNavDoc;
import com.prirero.android.ui.views.AgendaFragmentView;
import com.prirero.android.ui.views.agenda.CalendarPicker;
import com.prirero.android.utils.analytics.AnalyticManager;
import com.prirero.android.utils.analytics.events.AgendaFiltersOpenEvent;
import com.prirero.android.utils.analytics.events.AgendaSearchEvent;
import com.prirero.android.utils.function.Callback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class AgendaNavFragment extends NavFragment<AgendaNavDoc, AgendaFragmentView> implements
		CalendarPicker.Callbacks, AgendaProvider {

    /**
     * Keys that getAgendaRows writes into the nav doc's data-source params before each row load.
     */
    public static final String KEY_PAGINATION = "page";
    public static final String KEY_FILTERS = "filters";
    public static final String KEY_SEARCH = "search";

    public static final String WITH_PAGER_TAG = "with_pager";

	/**
	 * Local broadcast actions that onNotificationData sends, chosen by the trigger constants
	 * below.
	 */
	public static final String AGENDA_SLOT_RELOAD = "slotUpdated";
	public static final String AGENDA_DAY_UPDATE = "rowsUpdated";

    /**
     * Trigger keys matched against the keys of reload notification data.
     */
    public static final String RELOAD_ON_UPDATE = "rows:update";
	public static final String RELOAD_ON_RELOAD_SLOT = "agenda:reload-slot";

	private CalendarInfo calendarInfo;
	public ArrayList<FilterCategory> filterCategories;
	/**
	 * Pager position to calendar day index: each enabled day, in calendar order.
	 */
	private ArrayList<Integer> calendarIndices;

	// For each calendar day, the number of disabled days up to and including it
	private int[] pagerOffset;

	protected AgendaViewPagerAdapter pagerAdapter;

	/**
	 * Updated whenever search or filters narrow the results, and exposed to the pager through
	 * AgendaProvider.
	 */
	private long lastNarrowingTimestamp;

	private MenuItem filtersMenuItem;
	private MenuItem searchItem;
	private SearchView searchView;
	private String searchText;
	/**
	 * Cached count of selected filter options, recomputed when the filter screen returns
	 * categories; drives the chip and the menu icon.
	 */
	private int numberOfSelectedFilters;
	private int screenOrientation;

	private View.OnClickListener chipClickListener = view -> showFiltersFragment();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restoring calendarInfo lets updateViews skip refetching the calendar after recreation.
		if (savedInstanceState != null) {
			searchText = savedInstanceState.getString("search_query");
			calendarInfo = (CalendarInfo) savedInstanceState.getSerializable("calendar_info");
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final
	Bundle savedInstanceState) {
		final View view = inflateFragmentView(inflater, container, R.layout.fragment_agenda_nav);

		// navView must exist before subscribeToFilters and updateViews, because both end up
		// calling into it.
		navView = new AgendaFragmentView(this, navDoc, view);

		subscribeToFilters();

		updateViews();

        return navView.getView();
  }

	@Override
	public void getAgendaRows(int day, Map<String, Object> page, TypedSourceConsumer<List<BaseAgendaRowInfo>> consumer) {
		// The params map is changed in place, so each call overwrites the previous day's values. A
		// null page falls back to the pagination info of the given calendar day.
		if (navDoc.getDataSource().getParams() != null) {
			navDoc.getDataSource().getParams().put(KEY_PAGINATION, page == null ? calendarInfo.getDays().get
					(day).getPaginationInfo() : page);
			navDoc.getDataSource().getParams().put(KEY_FILTERS, getSelectedFilterOptionsForNavDoc());

			// An empty query removes the key, so no earlier search text is sent.
			if (TextUtils.isEmpty(searchText)) {
				navDoc.getDataSource().getParams().remove(KEY_SEARCH);
			} else {
				navDoc.getDataSource().getParams().put(KEY_SEARCH, searchText);
			}
		}

		// The loader sends the params filled in above.
		navDoc.getSourceLoader().loadTypedSource(new TypeReference<List<BaseAgendaRowInfo>>() {
		}, consumer);
	}

	@Override
	public ArrayList<Integer> getCalendarIndices() {
		return calendarIndices;
	}

	@Override
	public AgendaNavDoc.EmptyStateData getEmptyStateData() {
		// A category list that is present but has nothing selected still yields the no-results
		// state, not no-content.
		if ((filterCategories == null || filterCategories.isEmpty()) && (searchText == null || searchText.isEmpty())) {
			return navDoc.getNoContent();
		} else {
			return navDoc.getNoResults();
		}
	}

	@Override
	public long getLastNarrowingTimestamp() {
		return lastNarrowingTimestamp;
	}

	@Override
	public int getNumberOfDays() {
		// Stays 0 until the calendar has loaded and calendarIndices is built.
		return calendarIndices != null ? calendarIndices.size() : 0;
	}

	@VisibleForTesting
	public void hideFilterMenuItem() {
		filtersMenuItem.setVisible(false);
	}

	@Override
	protected void initAnalyticsTracking() {
		super.initAnalyticsTracking();
		analyticsNavEvent.setDs(navDoc.getCalendarDs());
	}

	@VisibleForTesting
	public void initSearchView() {
		// Needs searchItem; setNavMenu calls this only after finding it.
		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

		searchView.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_VARIATION_FILTER);
		final int imeOptions = searchView.getImeOptions();
		// IME_FLAG_NO_EXTRACT_UI keeps the keyboard from opening its full-screen extracted editor.
		searchView.setImeOptions(imeOptions | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

		// The filter menu item is hidden while search is expanded and shown again on close, but
		// only if filtering is enabled.
		searchView.setOnSearchClickListener(view -> {
			hideFilterMenuItem();
		});

		searchView.setOnCloseListener(() -> {
			if (isFilterable()) {
				showFilterMenuItem();
			}
			DeviceHelper.hideKeyboard(PrireRoApplication.getInstance().getApplicationContext(), searchView);
			// Returning false keeps SearchView's default close behavior of clearing and collapsing
			// the field.
			return false;
		});
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(final String query) {
				// Typing alone does not narrow; only clearing a non-empty query does, so the full
				// list returns at once without a submit.
				if (query == null || query.length() == 0) {
					if (searchText != null && searchText.length() > 0) {
						searchText = query;

						// Narrowing is posted to the main looper with a short delay rather than
						// run inside the text-change callback.
						new Handler(Looper.getMainLooper()).postDelayed(() -> {
							narrowResults();
						}, 20);
					}
				}
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				DeviceHelper.forceHideKeyboard(getActivity());
				searchText = query;
				narrowResults();
				searchView.clearFocus();
				// Returning true marks the submit as handled, so SearchView takes no default
				// action.
				return true;
			}
		});

		// A restored query is shown expanded without being resubmitted, then logged as a search.
		if (!TextUtils.isEmpty(searchText)) {
			searchView.setQuery(searchText, false);
			searchView.setIconified(false);
			searchView.clearFocus();
			trackSearchEvent();
		}

		DeviceHelper.forceHideKeyboard(getActivity());
	}

	boolean isFilterChipVisible() {
		return navView.getViewHolder().appliedFiltersChip.getVisibility() == View.VISIBLE;
	}

	@Override
	public void onDayPicked(int day) {
		// Converts a calendar day to a pager page. Example: days enabled [yes, no, yes] give
		// pagerOffset [0, 1, 1], so day 2 maps to page 2 - 1 = 1.
		navView.getViewHolder().pager.setCurrentItem(day - pagerOffset[day] , true);
		calendarInfo.setSelectedDay(day);
	}

	@Override
	protected void onReloadTriggered() {
		// Both sources are fetched again; whichever arrives second passes the loadDaysIfReady
		// gate.
		loadCalendarFromDs();
		loadFiltersFromDs(null);
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);

		if (!TextUtils.isEmpty(searchText)) {
			outState.putString("search_query", searchText);
		}

		// Saved even when null; onCreate then restores null and updateViews fetches the calendar.
		outState.putSerializable("calendar_info", calendarInfo);
	}

	@Override
	public void onStart() {
		super.onStart();
		getView().setTag(WITH_PAGER_TAG);
		screenOrientation = getResources().getConfiguration().orientation;
	}

	@Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (navDoc != null) {
            setTitle(getTrHelper().find(navDoc.getTitle()));
        }
    }

	@Override
	public boolean providesOptionsMenu() {
		return true;
	}

	@Override
	public void setNavMenu() {
		Menu menu = inflateMenu(R.menu.list_nav_options);

		filtersMenuItem = menu.findItem(R.id.menu_filtering_trigger);

		// If filters have not loaded yet, a click fetches them first and opens the filter screen
		// from the load callback.
		if (isFilterable()) {
			filtersMenuItem.setOnMenuItemClickListener(menuItem -> {
				if (filterCategories == null) {
					loadFiltersFromDs(this::showFiltersFragment);
				} else {
					showFiltersFragment();
				}
				return false;
			});

			updateFiltersMenuIconStatus();
			Themer.themeMenuItemIcon(filtersMenuItem);
		} else {
			filtersMenuItem.setVisible(false);
		}

		searchItem = menu.findItem(R.id.menu_search);

		// The menu may lack a search item, in which case no search view is set up.
		if (searchItem == null) {
			return;
		}

		searchItem.setTitle(getTrHelper().find("general.search"));

		initSearchView();
	}

	@VisibleForTesting
	public void showFilterMenuItem() {
		filtersMenuItem.setVisible(true);
	}

	private int getNumberOfSelectedFilters() {
		// Counts selected options across all categories; 0 when filters have not loaded.
		return (int) (filterCategories != null ? Stream.of(filterCategories)
				.flatMap(category -> Stream.of(category.getOptions()))
				.filter(FilterCategory.FilterOption::isSelected)
				.count() : 0);
	}

	@Nullable
	private List<Map<String, Object>> getSelectedFilterOptionsForNavDoc() {
		List<Map<String, Object>> filters = null;
		if (filterCategories == null || filterCategories.isEmpty()) {
			return filters;
		}

		for (FilterCategory category : filterCategories) {
			if (category.getOptions() == null || category.getOptions().isEmpty()) {
				continue;
			}

			List<Object> selectedOptionsList = new ArrayList<>();
			for (FilterCategory.FilterOption option : category.getOptions()) {
				if (option != null && option.isSelected()) {
					selectedOptionsList.add(option.getValue());
				}
			}

			if (selectedOptionsList.isEmpty()) {
				continue;
			}

			if (filters == null) {
				filters = new ArrayList<>();
			}

			Map<String, Object> filter = new HashMap<>();
			filter.put("field", category.getField());
			filter.put("value", selectedOptionsList);

			filters.add(filter);
		}

		return filters;
	}

	private void initPager() {
		// The adapter is kept across view recreation and only reattached to the new pager.
		if (pagerAdapter == null) {
			pagerAdapter = new AgendaViewPagerAdapter(getChildFragmentManager(),
					this);
		}

		navView.getViewHolder().pager.setAdapter(pagerAdapter);

		// The start page is the selected calendar day minus the disabled days up to it.
		navView.getViewHolder().pager.setCurrentItem(calendarInfo.getSelectedDay() - pagerOffset[calendarInfo
				.getSelectedDay()]);
		navView.getViewHolder().pager
				.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageScrollStateChanged(int i) {
					}

					@Override
					public void onPageScrolled(int i, float v, int i2) {
					}

					@Override
					public void onPageSelected(int position) {
						// Maps the page back to its calendar day so the picker highlight and the
						// saved selection follow swipes.
						navView.getViewHolder().getCalendarPicker().updateSelectedPosition(calendarIndices.get
								(position));

						calendarInfo.setSelectedDay(calendarIndices.get(position));
					}
				});

		// The pager does not restore its own position; calendarInfo's selected day supplies it
		// instead.
		navView.getViewHolder().pager.setSaveEnabled(false);
	}

	private boolean isFilterable() {

		return navDoc != null && navDoc.getFiltersDs() != null && navDoc.getFiltersDs().isEnabled();
	}

	private void loadCalendarFromDs () {
		trackDsLoadStart();
		// The loader is keyed by the calendar data source and the nav doc id.
		SourceLoader.forDataSource(navDoc.getCalendarDs(), navDoc.getId())
				.loadTypedSource(new TypeReference<CalendarInfo>() {
				}, new TypedSourceConsumer<CalendarInfo>() {
					@Override
					public void onTypedSourceLoaded(@Nullable CalendarInfo calendarInfo) {
						trackDsLoadFinished();
						// A null or dayless result is ignored and the previous calendarInfo is
						// kept.
						if (calendarInfo == null || calendarInfo.getDays() == null || calendarInfo.getDays().isEmpty()) {
							return;
						}

						AgendaNavFragment.this.calendarInfo = calendarInfo;
						AgendaNavFragment.this.onCalendarInfoLoaded(true);
					}
				});
	}

	private void loadDaysIfReady() {
		// The gate: the calendar has days, and filters are loaded or not in use. When met, the
		// first call builds the pager and later calls tell the adapter the data is ready.
		if (calendarInfo != null && calendarInfo.getDays() != null && !calendarInfo.getDays().isEmpty()
				&& (filterCategories != null || navDoc.getFiltersDs() == null || !navDoc.getFiltersDs().isEnabled())) {
			if (pagerAdapter == null) {
				initPager();
			} else {
				pagerAdapter.onNavReady();
			}
		}
	}

	private void loadFiltersFromDs (final @Nullable Callback callback) {
		SourceLoader.forDataSource(navDoc.getFiltersDs(), navDoc.getId())
				.loadTypedSource(new TypeReference<ArrayList<FilterCategory>>() {
				}, new TypedSourceConsumer<ArrayList<FilterCategory>>() {
					@Override
					public void onTypedSourceLoaded(@Nullable ArrayList<FilterCategory> filterCategories) {
						// Even a null result is stored; if filtering is enabled, that keeps the
						// loadDaysIfReady gate closed.
						AgendaNavFragment.this.filterCategories = filterCategories;
						AgendaNavFragment.this.onFiltersLoaded(true, callback);
					}
				});
	}

	private void narrowResults() {
		// Does nothing before the pager exists, since there are no pages to refresh.
		if (pagerAdapter == null) {
			return;
		}

		// The new timestamp lets pages tell that the results were narrowed when
		// notifyDataSetChanged rebuilds them.
		lastNarrowingTimestamp = System.currentTimeMillis();
		pagerAdapter.notifyDataSetChanged();
	}

	private void onCalendarInfoLoaded(boolean loadDaysIfReady) {
		// Rebuilds both mappings in one pass: days with enabled [no, yes, yes] give
		// calendarIndices [1, 2] and pagerOffset [1, 1, 1].
		pagerOffset = new int[calendarInfo.getDays().size()];

		calendarIndices = new ArrayList<>();

		int empty = 0;

		for (int i = 0; i < calendarInfo.getDays().size(); i++) {
			if (!calendarInfo.getDays().get(i).isEnabled()) {
				empty ++;
			} else {
				calendarIndices.add(i);
			}

			pagerOffset[i] = empty;
		}

		// If every day is disabled, the picker is hidden, the empty state is shown and the pager
		// is never set up.
		if (empty == calendarInfo.getDays().size()) {
			navView.getViewHolder().getCalendarPicker().setVisibility(View.GONE);
			navView.showNoData(getEmptyStateData());
			return;
		} else {
			navView.hideProgressBar();
			navView.hideNoData();
		}

		// With a single day the picker is hidden, since there is nothing to choose.
		if (calendarInfo.getDays().size() == 1) {
			navView.getViewHolder().getCalendarPicker().setVisibility(View.GONE);
		} else {
			navView.getViewHolder().getCalendarPicker().setVisibility(View.VISIBLE);
			navView.getViewHolder().getCalendarPicker().setDays(calendarInfo.getDays());
			navView.getViewHolder().getCalendarPicker().setListener(this);
		}

		// Posted to the picker's message queue, so the highlight is applied after the days set
		// above rather than immediately.
		navView.getViewHolder().getCalendarPicker().post(() ->
				navView.getViewHolder().getCalendarPicker().updateSelectedPosition(calendarInfo.getSelectedDay())
		);

		if (loadDaysIfReady) {
			loadDaysIfReady();
		}
	}

	/**
	 * The callback runs whether or not the gate is checked, for example to open the filter screen
	 * after a fetch.
	 */
	private void onFiltersLoaded(boolean loadDaysIfReady, @Nullable final Callback callback) {
		if (loadDaysIfReady) {
			loadDaysIfReady();
		}

		if (callback != null) {
			callback.call();
		}
	}

	private void onNotificationData(String trigger, HashMap<String, Object> data) {
		PrireRoApplication app = PrireRoApplication.getInstance();
		Intent intent;

		// Each notification entry is rebroadcast locally with its data under "data"; other
		// triggers are ignored.
		switch (trigger) {
			case RELOAD_ON_UPDATE:
				intent = new Intent(AGENDA_DAY_UPDATE);
				intent.putExtra("data", data);
				LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
				break;
			case RELOAD_ON_RELOAD_SLOT:
				intent = new Intent(AGENDA_SLOT_RELOAD);
				intent.putExtra("data", data);
				LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
				break;
		}
	}

	private void restoreSearchTextEventually() {
		if (searchText == null || searchText.isEmpty()) {
			// The nav doc's search term applies only when no query was restored or typed.
			searchText = navDoc.getSearchTerm();
		}
	}

	private void showFiltersFragment() {
		Bundle bundle = new Bundle();
		// The filter screen gets the current categories and returns edits under the same
		// "FiltersCategory" key, which subscribeToFilters observes.
		bundle.putSerializable("FiltersCategory", filterCategories);
		bundle.putString("FiltersListId", navDoc.getListId());

		NavHostFragment.findNavController(this)
				.navigate(R.id.to_fragment_agenda_filter, bundle);

		trackAgendaFiltersOpen();
	}

	private void subscribeToFilters () {
		NavController navController = NavHostFragment.findNavController(this);

		// Observes this fragment's own back-stack entry, tied to the view lifecycle, so results
		// are delivered once it is back in view.
		NavBackStackEntry backStackEntry = navController.getCurrentBackStackEntry();
		if (backStackEntry != null) {

			backStackEntry.getSavedStateHandle().getLiveData("FiltersCategory").observe(getViewLifecycleOwner(), value -> {
				filterCategories = (ArrayList<FilterCategory>) value;
				// Recomputes the count before narrowing and updateViews, which reads it for the
				// chip.
				numberOfSelectedFilters = getNumberOfSelectedFilters();
				narrowResults();
				updateViews();
			});
		}
	}

	@Override
	@NonNull
	protected BaseAppReloadReceiver getAppReloadReceiver() {
		// Both document changes and plain notifies refetch the calendar and filters; notification
		// data is split into one local broadcast per data item.
		return new DelayedAppReloadReceiver() {
			@Override
			protected void onDocumentChanged(List<HashMap<String, Object>> documents) {
				AgendaNavFragment.this.onReloadTriggered();
			}

			@Override
			protected void onNotificationData(Map<String, ArrayList<HashMap<String, Object>>> notificationData) {
				for (Map.Entry<String, ArrayList<HashMap<String, Object>>> entry : notificationData.entrySet()) {
					ArrayList<HashMap<String, Object>> dataSet = entry.getValue();

					if (dataSet != null) {
						for (HashMap<String, Object> data : dataSet) {
                            AgendaNavFragment.this.onNotificationData(entry.getKey(), data);
						}
					}
				}
			}

			@Override
			protected void onNotify() {
				AgendaNavFragment.this.onReloadTriggered();
			}
		};
	}

	private void trackAgendaFiltersOpen() {
		AnalyticManager.getInstance().add(new AgendaFiltersOpenEvent(navDoc.getListId()));
	}

	private void trackSearchEvent() {
		// Skipped until filters have loaded, because the event includes the selected facets.
		if (filterCategories == null || navDoc == null) {
			return;
		}

		ObjectWriter ow = new ObjectMapper().writer().withDefaultPrettyPrinter();
		try {
			// Serializes the selected options as label/value pairs into a JSON string for the
			// event.
			String selectedFacetsString = ow.writeValueAsString(
				Stream.of(filterCategories)
					.flatMap(category -> Stream.of(category.getOptions()))
					.filter(FilterCategory.FilterOption::isSelected)
					.map(option -> new Pair<>(option.getLabel(), option.getValue()))
					.collect(Collectors.toList())
			);
			AnalyticManager.getInstance().add(new AgendaSearchEvent(navDoc.getListId(),
					searchText, selectedFacetsString));

		} catch (JsonProcessingException jsonParseError) {
			Timber.e(jsonParseError);
		}
	}

	private void updateFilterChip() {
		navView.updateFilterChip(numberOfSelectedFilters, chipClickListener);
	}

	private void updateFiltersMenuIconStatus() {
		if (numberOfSelectedFilters > 0) {
			filtersMenuItem.setIcon(R.drawable.ic_filter_selected);
		} else {
			filtersMenuItem.setIcon(R.drawable.ic_filter_unselected);
		}
	}

	private void updateViews () {
		// While any piece is missing, the spinner shows and only the missing sources are fetched.
		// Pieces already held are reapplied with the gate check turned off.
		if (calendarInfo == null || filterCategories == null || pagerAdapter == null) {
			navView.showProgressBar();

			if (calendarInfo == null) {
				loadCalendarFromDs();
			} else {
				onCalendarInfoLoaded(false);
			}

			if (filterCategories == null) {
				loadFiltersFromDs(null);
			} else {
				onFiltersLoaded(false, null);
			}

		} else {
			// Everything is present (for example after the view was recreated): redraw the picker
			// and reattach the existing adapter.
			onCalendarInfoLoaded(false);
			initPager();
		}

		restoreSearchTextEventually();

		navView.setupViews();
		updateFilterChip();
	}
}
