/*
 * Shows agenda filter categories, passed in as arguments, as a screen of switches and colored
 * tags, and hands the chosen options back to the previous navigation destination. onCreateView
 * copies the categories and builds one view holder per non-empty category: list-mode categories
 * come first without headers, then a line, then tag-mode categories with headers, each followed by
 * a line. Holders toggle options in the shared filterCategories directly and call
 * showOrHideClearAll after each change. Apply and Clear all store copies of that list in the
 * previous back stack entry's saved state, and analytics events are sent only when a list id
 * argument is present.
 */
package com.prirero.android.fragments.agenda;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.util.Pair;
import androidx.navigation.NavBackStackEntry;
import androidx.navigation.fragment.NavHostFragment;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.android.flexbox.FlexboxLayout;
import com.prirero.android.R;
import com.prirero.android.fragments.CoreFragment;
import com.prirero.android.helpers.AnimationHelper;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.ui.views.agenda.FilterView;
import com.prirero.android.utils.ScreenUtils;
import com.prirero.android.utils.analytics.AnalyticManager;
import com.prirero.android.utils.analytics.events.AgendaFiltersClearEvent;
import com.prirero.android.utils.analytics.events.AgendaFiltersCloseEvent;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class AgendaFiltersFragment extends CoreFragment {

    public static final int FILTERS_CATEGORY_REQUEST_CODE = 9898;
    /**
     * Key used both for the incoming argument and for the result written into the previous back
     * stack entry's saved state.
     */
    public static final String FILTERS_CATEGORY_ARG = "FiltersCategory";
    /**
     * Analytics id; each tracking method sends nothing when this argument is missing.
     */
    public static final String FILTERS_LIST_ID_ARG = "FiltersListId";

    /**
     * Holds the working copies. Option selection is toggled here by the row and tag listeners, and
     * copies of this list are what gets handed back.
     */
    private ArrayList<FilterCategory> filterCategories = new ArrayList<>();

    private LinearLayout layout;
    /**
     * Points at the most recently built holder only; teardown goes through filterCategoryHolders
     * instead.
     */
    private BaseFilterCategoryViewHolder filterCategoryHolder;
    /**
     * Every category holder created, so that each one's listeners are removed.
     */
    private final List<BaseFilterCategoryViewHolder> filterCategoryHolders = new ArrayList<>();
    private TextView clearAll;
    private Button applyFiltersButton;
    private static final String I18N_FILTER_CLEAR_ALL = "agenda_nav.filters.clear_all";
    private static final String I18N_FILTER_APPLY = "agenda_nav.filters.apply_filters";
    private static final String I18N_FILTER_TITLE = "agenda_nav.filters.title";
    private static final String I18N_FILTER_SHOW_ALL = "agenda_nav.filters.show_all";
    /**
     * Set by showOrHideClearAll: true when at least one option in any category is selected.
     */
    private boolean isAnyFilterSelected;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.hasToolbar = true;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The order below matters: initListeners needs the views found by initViews, and
        // showOrHideClearAll reads the categories loaded by initFilters.
        ViewGroup v = (ViewGroup) inflateFragmentView(inflater, container, R.layout.agenda_filters_fragment);

        layout = v.findViewById(R.id.filtersList);
        initViews(v);
        initListeners();
        initFilters();
        showOrHideClearAll();

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        removeListeners();
    }

    @Override
    public void onStop() {
        super.onStop();
        // the close is tracked only when the stop is not caused by a configuration change
        if (getActivity() != null && !getActivity().isChangingConfigurations())
            trackCloseFilters();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(TrHelper.getInstance().find(I18N_FILTER_TITLE));
    }

    private void initFilters() {
        // getFiltersData appends to filterCategories, while the layout is emptied here before the
        // rows are rebuilt from that list.
        getFiltersData();
        layout.removeAllViews();
        addListModeFilters();
        // One separator line sits between the list-mode block and the tag-mode block, even when
        // either block is empty.
        addHorizontalLine();
        addTagsModeFilters();
    }

    private void initViews(View v) {
        clearAll = v.findViewById(R.id.agenda_filters_clear_all);
        clearAll.setText(TrHelper.getInstance().findAndFormatWithBundledBackup(I18N_FILTER_CLEAR_ALL));

        applyFiltersButton = v.findViewById(R.id.agenda_filters_apply);
        applyFiltersButton.setText(TrHelper.getInstance().findAndFormatWithBundledBackup(I18N_FILTER_APPLY));
        applyFiltersButton.setBackgroundTintList(ColorStateList.valueOf(Themer.getColorPrimary()));
    }

    private void initListeners() {
        // Clear all resets selections, immediately publishes the cleared list to the previous
        // destination, and hides itself, but leaves the screen open.
        clearAll.setOnClickListener(v -> {
            clearAll();
            updateAgendaFilters();
            // Hidden explicitly because clearing tags does not go through their click listener, so
            // nothing else would call showOrHideClearAll for them.
            hideClearAllButton();
            trackClearFilters();
        });

        // Apply publishes the current selection before popping, so the previous destination can
        // read it from its saved state when it resumes.
        applyFiltersButton.setOnClickListener(v -> {
            updateAgendaFilters();
            closeFragment();
            trackApplyFilters();
        });
    }

    private void removeListeners() {
        for (BaseFilterCategoryViewHolder holder : filterCategoryHolders) {
            holder.removeListeners();
        }
        filterCategoryHolders.clear();
        filterCategoryHolder = null;
    }

    private void getFiltersData() {
        // Without the argument, filterCategories stays empty and the screen shows only separator
        // lines.
        if (getArguments() == null || getArguments().getSerializable(FILTERS_CATEGORY_ARG) == null) return;

        ArrayList<FilterCategory> tempList = (ArrayList<FilterCategory>) getArguments().getSerializable(FILTERS_CATEGORY_ARG);
        if (tempList != null) {
            for (FilterCategory f : tempList) {
                // Each category is stored as f.copy() rather than the argument's own instance, and
                // is appended, not replaced.
                filterCategories.add(f.copy());
            }
        }
    }

    private void addListModeFilters() {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        List<FilterCategory> categories = Stream.of(filterCategories)
                .filter(cat -> cat.getMode() == FilterCategory.FilterCategoryMode.List)
                .toList();

        for (FilterCategory category : categories) {
            // Categories whose options are null or empty get no row at all.
            if (category.getOptions() != null && !category.getOptions().isEmpty()) {
                filterCategoryHolder =
                        new ListFilterCategoryViewHolder(inflater.inflate(R.layout.row_agenda_filter_category_list,
                                layout,
                                false));
                // List-mode rows show no header, so the category label is never displayed for
                // them.
                filterCategoryHolder.headerLayout.setVisibility(View.GONE);
                filterCategoryHolder.addOptions(category.getOptions());
                filterCategoryHolders.add(filterCategoryHolder);
                layout.addView(filterCategoryHolder.itemView);
            }
        }
    }

    private void addTagsModeFilters() {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        List<FilterCategory> categories = Stream.of(filterCategories)
                .filter(cat -> cat.getMode() == FilterCategory.FilterCategoryMode.Tags)
                .toList();

        for (FilterCategory category : categories) {

            if (category.getOptions() != null && !category.getOptions().isEmpty()) {
                filterCategoryHolder =
                        new TagsFilterCategoryViewHolder(inflater.inflate(R.layout.row_agenda_filter_category_tags,
                                layout,
                                false));
                filterCategoryHolder.headerLayout.setVisibility(View.VISIBLE);
                filterCategoryHolder.title.setText(category.getLabel());
                filterCategoryHolder.addOptions(category.getOptions());
                filterCategoryHolders.add(filterCategoryHolder);
                layout.addView(filterCategoryHolder.itemView);
                // Every tag category is followed by its own separator, so the screen ends with a
                // line after the last one.
                addHorizontalLine();
            }
        }
    }

    private void clearAll() {
        // The model is reset first, then the views, so any switch listener that fires below finds
        // its option already deselected.
        if (filterCategories == null || filterCategories.isEmpty()) return;

        for (FilterCategory category : filterCategories) {
            if (category.getOptions() != null && !category.getOptions().isEmpty()) {
                for (FilterCategory.FilterOption option : category.getOptions()) {
                    option.setSelected(false);
                }
            }
        }

        // Only category rows contain an R.id.options child; separator lines return null and are
        // skipped.
        for (int i = 0; i < layout.getChildCount(); i++) {
            ViewGroup options = layout.getChildAt(i).findViewById(R.id.options);
            if (options != null) {
                for (int j = 0; j < options.getChildCount(); j++) {
                    View v = options.getChildAt(j);
                    // Switches are Checkable: setChecked(false) on a checked one fires its change
                    // listener, which also clears the option and rechecks the Clear all state.
                    // Other views, such as tags, are only marked deselected.
                    if (v instanceof Checkable) {
                        ((Checkable) v).setChecked(false);
                    } else {
                        v.setSelected(false);
                    }
                }
            }
        }
    }

    private void addHorizontalLine() {
        View dummyView = LayoutInflater
                .from(getContext())
                .inflate(R.layout.horizontal_line, layout, false);
        layout.addView(dummyView);
    }

    private void closeFragment() {
        if (getFragmentManager() != null) {
            // Returns to the previous destination; this is skipped when getFragmentManager()
            // returns null.
            NavHostFragment.findNavController(this).popBackStack();
        }
    }

    private void showClearAllButton() {
        clearAll.setVisibility(View.VISIBLE);
    }

    private void hideClearAllButton() {
        // INVISIBLE rather than GONE, so the space it takes in the layout stays reserved.
        clearAll.setVisibility(View.INVISIBLE);
    }

    private void updateAgendaFilters() {
        // With no previous entry, nothing is stored and the selection is lost.
        NavBackStackEntry backStackEntry = NavHostFragment.findNavController(this).getPreviousBackStackEntry();

        if (backStackEntry != null)
            // Copies, so that options toggled after a clear all reach the agenda only when applied.
            backStackEntry.getSavedStateHandle().set(FILTERS_CATEGORY_ARG, new ArrayList<>(Stream.of(filterCategories).map(FilterCategory::copy).toList()));
    }

    private void showOrHideClearAll() {
        // Scans the options of every category; a single selected option anywhere is enough to show
        // Clear all.
        isAnyFilterSelected = Stream.of(filterCategories)
                .flatMap(cat -> Stream.of(cat.getOptions()))
                .anyMatch(FilterCategory.FilterOption::isSelected);
        if (isAnyFilterSelected) {
            showClearAllButton();
        } else {
            hideClearAllButton();
        }
    }

    private void trackClearFilters() {
        if (getArguments() != null && getArguments().getSerializable(FILTERS_LIST_ID_ARG) != null) {
            AnalyticManager.getInstance().add(new AgendaFiltersClearEvent(getArguments().getString(FILTERS_LIST_ID_ARG, "")));
        }
    }

    private void trackApplyFilters() {
        if (getArguments() != null && getArguments().getSerializable(FILTERS_LIST_ID_ARG) != null) {
            ObjectWriter ow = new ObjectMapper().writer().withDefaultPrettyPrinter();
            try {
                // Serialises only the selected options, each as a pair of label and value, into
                // pretty-printed JSON. If serialisation fails, the error is logged and no event is
                // sent.
                String json = ow.writeValueAsString(
                        Stream.of(filterCategories)
                                .flatMap(cat -> Stream.of(cat.getOptions()))
                                .filter(FilterCategory.FilterOption::isSelected)
                                .map(opt -> new Pair<>(opt.getLabel(), opt.getValue()))
                                .collect(Collectors.toList())
                );
                // The true flag marks a close by Apply; trackCloseFilters sends the same event
                // with false and no JSON.
                AnalyticManager.getInstance().add(new AgendaFiltersCloseEvent(getArguments().getString(FILTERS_LIST_ID_ARG, ""), true, json));
            } catch (JsonProcessingException e) {
                Timber.e(e);
            }
        }
    }

    private void trackCloseFilters() {
        if (getArguments() != null && getArguments().getSerializable(FILTERS_LIST_ID_ARG) != null) {
            AnalyticManager.getInstance().add(new AgendaFiltersCloseEvent(getArguments().getString(FILTERS_LIST_ID_ARG, ""), false, null));
        }
    }

    /**
     * Lays tags out in a flexbox and collapses it to a fixed height when it grows taller, offering
     * a label to expand it again.
     */
    private class TagsFilterCategoryViewHolder extends BaseFilterCategoryViewHolder<FlexboxLayout> {

        private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener;
        private boolean shouldExpand;

        private TextView showMoreLabel;
        /**
         * Collapse threshold in dp; it is converted to pixels once, in the constructor.
         */
        private final int VIEW_HEIGHT_THRESHOLD_DP = 75;
        private int heightThresholdInPixel;
        /**
         * Full height measured just before collapsing, used as the target of the expand animation.
         */
        private int heightExpandedInPixel;

        TagsFilterCategoryViewHolder(View view) {
            super(view);
            heightThresholdInPixel = ScreenUtils.pxFromDp(view.getContext(), VIEW_HEIGHT_THRESHOLD_DP);
            initViews(view);
            initListeners();
        }

        @Override
        public void addOptions(@NonNull List<FilterCategory.FilterOption> options) {
            final int MARGIN_IN_DP = 6;
            // The margin is converted from dp to pixels using display density: at density 2.0, 6
            // dp gives 12 px, truncated to an int below. It is applied only on the right and
            // bottom so neighbouring tags are spaced.
            float margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MARGIN_IN_DP,
                    getContext().getResources().getDisplayMetrics());

            int defaultTextColor = ContextCompat.getColor(getContext(), R.color.gray_profile);

            for (FilterCategory.FilterOption option : options) {

                //set options layout params
                FlexboxLayout.LayoutParams flexboxParams = new FlexboxLayout.LayoutParams(
                        FlexboxLayout.LayoutParams.WRAP_CONTENT,
                        FlexboxLayout.LayoutParams.WRAP_CONTENT);
                flexboxParams.setMargins(0, 0, (int) margin, (int) margin);

                ThemeHelper themeHelper = ThemeHelper.getInstance();


                FilterView tag = new FilterView(getContext());
                tag.setLayoutParams(flexboxParams);
                tag.setText(option.getLabel());
                tag.setDefaultTextColor(defaultTextColor);
                // Falls back to the gray default when the option has no font color, and to the
                // theme primary when it has no background color.
                tag.setSelectedTextColor(themeHelper.parseColor(option.getFontColor(),
                        defaultTextColor));
                tag.setColor(themeHelper.parseColor(option.getBackgroundColor(),
                        Themer.getColorPrimary()));

                // Shows the initial selection state that came in with the arguments.
                tag.animateCheckedAndInvoke(option.isSelected(), null);

                tag.setOnClickListener(v -> {

                    // The model is toggled first and the view animates to the new value, so the
                    // two cannot drift apart.
                    option.setSelected(!option.isSelected());

                    tag.animateCheckedAndInvoke(option.isSelected(), null);

                    showOrHideClearAll();
                });

                optionsLayout.addView(tag);

            }
        }

        private void initListeners() {
            // Runs on every layout pass of the tags container and is removed only in
            // removeListeners.
            onGlobalLayoutListener = TagsFilterCategoryViewHolder.this::collapseTagViewEventually;
            optionsLayout.getViewTreeObserver()
                    .addOnGlobalLayoutListener(onGlobalLayoutListener);


            showMoreLabel.setOnClickListener(v -> {
                // Set before expanding so that later layout passes, including the animation's own,
                // do not collapse the tags again.
                shouldExpand = true;
                // Animates the container back to the height recorded before collapsing, with a
                // duration argument of 1000.
                AnimationHelper.INSTANCE.expand(optionsLayout, 1000, heightExpandedInPixel);
                hideExpandLabel();
            });
        }

        private void initViews(View itemView) {
            showMoreLabel = itemView.findViewById(R.id.showMoreTextView);
            showMoreLabel.setText(TrHelper.getInstance().findAndFormatWithBundledBackup(I18N_FILTER_SHOW_ALL));
            showMoreLabel.setTextColor(Themer.getColorPrimary());
        }

        @Override
        public void removeListeners() {
            if (onGlobalLayoutListener != null) {
                // The views have left the window by now; the listener is in the window's observer.
                requireActivity().getWindow().getDecorView().getViewTreeObserver()
                        .removeOnGlobalLayoutListener(onGlobalLayoutListener);
                onGlobalLayoutListener = null;
            }

        }

        /**
         * Runs only while the tags are taller than the threshold and not yet expanded. After
         * collapsing, the height equals the threshold, so later passes do nothing. For example, a
         * 200 px container with a 150 px threshold records 200, shows the label and shrinks to
         * 150.
         */
        private void collapseTagViewEventually() {
            if (optionsLayout.getHeight() > heightThresholdInPixel && !shouldExpand) {
                heightExpandedInPixel = optionsLayout.getHeight();
                showExpandLabel();
                updateTagViewContainerHeight(heightThresholdInPixel);
            }
        }

        private void showExpandLabel() {
            showMoreLabel.setVisibility(View.VISIBLE);
        }

        private void hideExpandLabel() {
            showMoreLabel.setVisibility(View.GONE);
        }

        private void updateTagViewContainerHeight(int height) {
            // The new LinearLayout params replace the existing ones entirely, so the margins are
            // set again here: 16 dp left and right, 4 dp top, 0 dp bottom.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            params.setMargins(
                    ScreenUtils.pxFromDp(itemView.getContext(), 16),
                    ScreenUtils.pxFromDp(itemView.getContext(), 4),
                    ScreenUtils.pxFromDp(itemView.getContext(), 16),
                    ScreenUtils.pxFromDp(itemView.getContext(), 0));
            optionsLayout.setLayoutParams(params);
        }

    }

    /**
     * Shows each option as a themed switch row inside a vertical LinearLayout.
     */
    private class ListFilterCategoryViewHolder extends BaseFilterCategoryViewHolder<LinearLayout> {
        private ColorStateList switchThumbColors, switchTrackColors;

        ListFilterCategoryViewHolder(View itemView) {
            super(itemView);
            // The first matching state wins. Unchecked switches get a white thumb and gray track;
            // checked ones get a primary thumb and a primary track at alpha 138 of 255, about 54%
            // opacity.
            switchThumbColors = new ColorStateList(new int[][]{{-android.R.attr.state_checked}, {android.R.attr.state_checked}},
                    new int[]{Color.WHITE, Themer.getColorPrimary()});
            switchTrackColors = new ColorStateList(new int[][]{{-android.R.attr.state_checked}, {android.R.attr.state_checked}},
                    new int[]{getResources().getColor(R.color.gray_mid), ColorUtils.setAlphaComponent(Themer.getColorPrimary(), 138)});
        }

        @Override
        public void addOptions(@NonNull List<FilterCategory.FilterOption> options) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            for (FilterCategory.FilterOption option : options) {

                // The rows are inflated against the fragment's list layout for layout parameters
                // only, then added to this holder's options container.
                final SwitchCompat row =
                        (SwitchCompat) inflater.inflate(R.layout.row_agenda_filter_item,
                                layout,
                                false);

                row.setThumbTintList(switchThumbColors);
                row.setTrackTintList(switchTrackColors);

                row.setText(option.getLabel());
                row.setContentDescription(option.getLabel());
                // Set before the listener is attached, so the initial state does not trigger a
                // model update.
                row.setChecked(option.isSelected());

                row.setOnCheckedChangeListener((v, val) -> {
                    row.setChecked(val);
                    option.setSelected(val);
                    showOrHideClearAll();
                });
                optionsLayout.addView(row);
            }
        }

        @Override
        public void removeListeners() {

        }
    }

    /**
     * Finds the shared child views in a category row; clearAll also relies on every row having an
     * R.id.options container.
     */
    abstract class BaseFilterCategoryViewHolder<VG extends ViewGroup> {
        TextView title;
        VG optionsLayout;
        View itemView;
        RelativeLayout headerLayout;

        BaseFilterCategoryViewHolder(View itemView) {
            this.itemView = itemView;
            this.title = itemView.findViewById(R.id.title);
            this.optionsLayout = itemView.findViewById(R.id.options);
            this.headerLayout = itemView.findViewById(R.id.headerLayout);
        }

        public abstract void addOptions(@NonNull List<FilterCategory.FilterOption> options);

        /**
         * Called from the fragment's onDestroy for every holder that was created.
         */
        public abstract void removeListeners();

    }

}
