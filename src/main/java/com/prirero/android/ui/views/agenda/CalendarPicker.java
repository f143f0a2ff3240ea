/*
 * Horizontal day strip that shows a list of DayInfo entries and highlights one selected day. A tap
 * on an enabled, unselected day is only reported to the Callbacks listener. The highlight moves
 * only when the owner then calls updateSelectedPosition, which rebinds the old and new rows and
 * centers the new one. setDays must run first: it creates the layout manager and adapter that the
 * other methods rely on, and the adapter reads days and selectedDayPosition from the enclosing
 * view.
 */
package com.prirero.android.ui.views.agenda;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirero.android.R;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.agenda.DayInfo;

import java.util.List;

public class CalendarPicker extends RecyclerView {

    /**
     * Positions start at 0, so -1 matches no row and nothing is highlighted.
     */
    private static final int NO_DAY_SELECTED = -1;
    private List<DayInfo> days;
    private int selectedDayPosition = NO_DAY_SELECTED;
    private LinearLayoutManager linearLayoutManager;

    private Callbacks listener;

    public CalendarPicker(@NonNull Context context) {
        super(context);
        init(context, null, 0);
    }

    public CalendarPicker(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public CalendarPicker(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        setBackgroundColor(context.getResources().getColor(android.R.color.white));
        // Shortens the change animation that plays when a row is rebound on selection.
        getItemAnimator().setChangeDuration(100);
        getItemAnimator().setMoveDuration(100);
    }

    public void scrollToSelectedPosition() {

        if (linearLayoutManager != null) {
            int itemWidth = getResources().getDimensionPixelSize(R.dimen.calendar_item_width);

            // Centers the selected item. For example, with a 1080 px wide view and 120 px items,
            // the offset is 540 - 60 = 480, so the item spans 480 to 600 around the center at 540.
            int offset = (getMeasuredWidth() / 2) - (itemWidth / 2);
            linearLayoutManager.scrollToPositionWithOffset(selectedDayPosition, offset);
        }
    }

    public void setDays(List<DayInfo> days) {
        this.days = days;

        // Each call replaces both the layout manager and the adapter, so scroll position and bound
        // rows start over.
        linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        this.setLayoutManager(linearLayoutManager);

        CalendarViewAdapter adapter = new CalendarViewAdapter(view -> {
            int pickedDayPosition = getChildLayoutPosition(view);

            // Taps on the already selected day or on a disabled day are ignored. The listener
            // decides whether to select and must then call updateSelectedPosition.
            if (pickedDayPosition == selectedDayPosition) {
                return;
            }

            if (!days.get(pickedDayPosition).isEnabled()) {
                return;
            }

            if (listener != null) {
                listener.onDayPicked(pickedDayPosition);
            }
        });

        setAdapter(adapter);
    }

    public void setListener(Callbacks listener) {
        this.listener = listener;
    }

    public void updateSelectedPosition(int selectedDayPosition) {
        if (getAdapter() == null) return;
        // The old position is rebound first so it loses its highlight, and then the new one is
        // rebound so it gains it.
        getAdapter().notifyItemChanged(this.selectedDayPosition);

        this.selectedDayPosition = selectedDayPosition;
        getAdapter().notifyItemChanged(this.selectedDayPosition);

        scrollToSelectedPosition();
    }

    public interface Callbacks {
        void onDayPicked(int position);
    }

    public class CalendarViewAdapter extends RecyclerView.Adapter<CalendarViewAdapter.DayViewHolder> {

        private OnClickListener clickListener;

        public CalendarViewAdapter(OnClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public int getItemCount() {
            // Reports zero rows until setDays has supplied a list.
            return days == null ? 0 : days.size();
        }

        @Override
        public void onBindViewHolder(DayViewHolder holder, int position) {
            DayInfo dayInfo = days.get(position);

            holder.itemView.setContentDescription(dayInfo.getAccessibilityText());

            holder.tvDay.setText(String.valueOf(dayInfo.getDate()));
            holder.tvDayOfWeek.setText(dayInfo.getDayOfWeek());

            boolean isSelected = selectedDayPosition == position;
            setSelectionColors(dayInfo.isEnabled(), isSelected, holder.tvDay, holder.tvDayOfWeek, holder.selection, holder.dayLayout);

            // Disabled days also get no click, on top of the isEnabled check in the click handler.
            holder.itemView.setClickable(dayInfo.isEnabled());
        }

        @Override
        public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            View view = inflater.inflate(R.layout.row_calendar_day, parent, false);
            view.setOnClickListener(clickListener);

            return new DayViewHolder(view);
        }

        /**
         * Disabled views are drawn with an alpha of 0.38
         */
        private void setSelectionColors(boolean enabled, boolean isSelected, @NonNull View... views) {

            // TextViews get the primary color when selected and black otherwise. Other views, such
            // as the day layout and the selection view, get a light gray or transparent
            // background.
            for (View view : views) {

                if (view != null) {
                    if (view instanceof TextView) {
                        int textColor = isSelected ? Themer.getColorPrimary() : Color.BLACK;
                        ((TextView) view).setTextColor(textColor);
                    } else {
                        view.setBackgroundColor(ContextCompat.getColor(getContext(), isSelected ? R.color.gray_light : android.R.color.transparent));
                    }

                    // The enabled state only changes the alpha, which applies to every view in the
                    // list regardless of selection.
                    view.setAlpha(enabled ? 1.0f : 0.38f);
                }
            }
        }

        public class DayViewHolder extends RecyclerView.ViewHolder {

            private RelativeLayout dayLayout;
            private TextView tvDay;
            private TextView tvDayOfWeek;
            private View selection;

            public DayViewHolder(View itemView) {
                super(itemView);
                dayLayout = itemView.findViewById(R.id.dayLayoutContainer);
                tvDay = itemView.findViewById(R.id.day);
                tvDayOfWeek = itemView.findViewById(R.id.dayOfWeek);
                selection = itemView.findViewById(R.id.selection);
            }
        }
    }

}
