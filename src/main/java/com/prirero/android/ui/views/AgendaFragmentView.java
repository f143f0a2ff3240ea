/*
 * Binds the agenda screen's views to an AgendaNavFragment: AgendaViewHolder looks each view up
 * once, and the constructor then themes them. The fragment drives the screen through showNoData or
 * hideNoData for the empty state and updateFilterChip for the applied-filter chip.
 * onDestroyFragmentView releases the pager adapter and the agenda views and nulls the holder, so
 * none of these methods may be called afterwards.
 */
package com.prirero.android.ui.views;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.chip.Chip;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.fragments.agenda.AgendaNavFragment;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.models.navdoc.AgendaNavDoc;
import com.prirero.android.ui.views.agenda.CalendarPicker;
import com.prirero.android.utils.image.ImageLoader;

import java.nio.charset.CharacterCodingException;

import timber.log.Timber;

public class AgendaFragmentView extends NavFragmentView<AgendaNavDoc, AgendaNavFragment> {

    protected AgendaViewHolder holder;

    public AgendaFragmentView(AgendaNavFragment fragment, AgendaNavDoc navDoc, View view) {
        super(fragment, navDoc, view);

        // The holder has to exist before themeViews runs, because themeViews reads
        // holder.calendarPicker.
        holder = new AgendaViewHolder(view);
        themeViews();
    }

    @Override
    public void setupViews() {

    }

    public void hideNoData() {
        holder.noDataImage.setVisibility(View.GONE);
        holder.noDataDescription.setVisibility(View.GONE);
    }

    @Override
    public void onDestroyFragmentView() {
        super.onDestroyFragmentView();
        // Clear the listener so the chip no longer holds a reference to it
        holder.appliedFiltersChip.setOnClickListener(null);

        // The adapter is detached before the pager reference is dropped; once the holder is
        // nulled, getViewHolder returns null.
        holder.pager.setAdapter(null);
        holder.pager = null;
        holder.calendarPicker = null;
        holder.noDataImage = null;
        holder.noDataDescription = null;
        holder.appliedFiltersChip = null;

        holder = null;
    }

    public void showNoData(AgendaNavDoc.EmptyStateData emptyStateData) {

        // A null icon hides the image, and a null or empty label hides the description; the two
        // are decided independently.
        if (emptyStateData.getIcon() != null) {
            String iconUrl;

            try {
                if (emptyStateData.getIcon().contains("://") || emptyStateData.getIcon().startsWith("/")) { //Icon is an absolute URL, or absolute path (example file:///android_res...)
                    iconUrl = emptyStateData.getIcon();
                } else { //Icon is relative path to uploaded file
                    // Example: the icon uploads/empty.png becomes the active event's base URL
                    // followed by /uploads/empty.png, while /data/x.png is used as given.
                    iconUrl = PrireRoApplication.getInstance().getActiveEvent().getEventDatabase().getUrlBuilder()
                            .toUrlString().concat("/" + emptyStateData.getIcon());
                }
            } catch (CharacterCodingException e) {
                Timber.w(e);
                // Returning here also skips the label step, so both views keep their previous
                // state.
                return;
            }
            holder.noDataImage.setVisibility(View.VISIBLE);

            ImageLoader.displayImage(iconUrl, holder.noDataImage);
        } else {
            holder.noDataImage.setVisibility(View.GONE);
        }

        if (emptyStateData.getLabel() != null && !emptyStateData.getLabel().isEmpty()) {
            holder.noDataDescription.setVisibility(View.VISIBLE);
            // The label is passed to TrHelper.find and its result is shown.
            holder.noDataDescription.setText(TrHelper.getInstance().find(emptyStateData.getLabel()));
        } else {
            holder.noDataDescription.setVisibility(View.GONE);
        }
    }

    @Override
    protected void themeViews() {
        super.themeViews();
        getNavThemeDirectives();
        themeToolBar();

        // Gives the calendar picker an elevation of 4.0 scaled through DeviceHelper.fromDensity.
        ViewCompat.setElevation(holder.calendarPicker, DeviceHelper.fromDensity(4.0F));
    }

    public void updateFilterChip(int filterCount, final View.OnClickListener onClickFilterListener) {
        // A zero or negative count hides the chip without clearing its earlier click listener.
        // Example: a count of 1 picks the single-filter key, and 3 picks the multiple-filter key,
        // each formatted with the count.
        if (filterCount > 0) {
            holder.appliedFiltersChip.setVisibility(View.VISIBLE);
            holder.appliedFiltersChip.setOnClickListener(onClickFilterListener);
            if (filterCount == 1) {
                holder.appliedFiltersChip.setText(TrHelper.getInstance().findAndFormatWithBundledBackup("agenda_nav.filters.single_selected_filter", filterCount));
            } else {
                holder.appliedFiltersChip.setText(TrHelper.getInstance().findAndFormatWithBundledBackup("agenda_nav.filters.multiple_selected_filter", filterCount));
            }
        } else {
            holder.appliedFiltersChip.setVisibility(View.GONE);
        }
    }

    @Override
    public AgendaViewHolder getViewHolder() {
        return holder;
    }

    public class AgendaViewHolder extends NavFragmentViewHolder {
        public ViewPager pager;

        public CalendarPicker calendarPicker;

        public ImageView noDataImage;
        public TextView noDataDescription;

        public Chip appliedFiltersChip;

        public AgendaViewHolder(View view) {
            super(view);

            // findViewById returns null for an ID missing from the inflated layout; the chip line
            // below would then throw.
            pager = view.findViewById(R.id.sessions_pager);
            calendarPicker = view.findViewById(R.id.flCalendar);
            noDataImage = view.findViewById(R.id.noDataImage);
            noDataDescription = view.findViewById(R.id.noDataDescription);

            appliedFiltersChip = view.findViewById(R.id.appliedFiltersChip);
            // The primary color is read once, when the holder is built, and applied as the chip
            // background.
            appliedFiltersChip.setChipBackgroundColor(ColorStateList.valueOf(Themer.getColorPrimary()));
        }

        public CalendarPicker getCalendarPicker() {
            return calendarPicker;
        }
    }
}
