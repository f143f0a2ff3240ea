/*
 * Holds the agenda rows of one day in list, with an optional spinner footer at position
 * list.size() while loading is set. setList replaces all rows, addAll appends a page with a range
 * insert, and setLoading adds or removes the footer, each sending the matching notification.
 * Binding fills the time, title, subtitle, colour strip and tap handler of a row_agenda_session
 * view. For a master row, it also inflates one more such view per inline row into the row's inline
 * container. AgendaDividerDecoration reads list through getList while drawing.
 */
package com.prirero.android.adapters.recyclerviews;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.prirero.android.R;
import com.prirero.android.helpers.NavEventsUtils;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.agenda.BaseAgendaRowInfo;
import com.prirero.android.models.agenda.MasterAgendaRowInfo;

import org.joda.time.DateTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The rows of one agenda day, plus a loading footer while the next page loads. Master rows are
 * drawn with their inline rows. Tapping a row runs its actions.
 */
public class AgendaDayRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_ROW = 0;
    private static final int TYPE_LOADING = 1;

    /**
     * getList hands out this same list object, so the decoration sees each change made through
     * setList and addAll.
     */
    private final ArrayList<BaseAgendaRowInfo> list = new ArrayList<>();
    private boolean loading;

    public ArrayList<BaseAgendaRowInfo> getList() {
        return list;
    }

    /**
     * A null list leaves the adapter empty; everything is redrawn.
     */
    public void setList(List<BaseAgendaRowInfo> rows) {
        list.clear();
        if (rows != null) {
            list.addAll(rows);
        }
        notifyDataSetChanged();
    }

    /** Appends a page of rows; null adds nothing. */
    public void addAll(List<BaseAgendaRowInfo> rows) {
        if (rows == null || rows.isEmpty()) {
            return;
        }
        int start = list.size();
        list.addAll(rows);
        // With 10 rows, a page of 5 inserts positions 10 to 14, and a shown footer moves from 10
        // to 15.
        notifyItemRangeInserted(start, rows.size());
    }

    public void setLoading(boolean loading) {
        // Setting the same value again sends nothing, so the footer is inserted or removed only
        // once.
        if (this.loading == loading) return;
        this.loading = loading;
        if (loading) {
            notifyItemInserted(list.size());
        } else {
            notifyItemRemoved(list.size());
        }
    }

    @Override
    public int getItemCount() {
        return list.size() + (loading ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 rows and loading set, positions 0 to 2 are rows and position 3 is the footer.
        return position < list.size() ? TYPE_ROW : TYPE_LOADING;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_LOADING) {
            ProgressBar progressBar = new ProgressBar(parent.getContext());
            progressBar.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // RecyclerView.ViewHolder is abstract, so the spinner gets an empty anonymous
            // subclass.
            return new RecyclerView.ViewHolder(progressBar) {
            };
        }
        return new RowViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_agenda_session, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof RowViewHolder)) return;
        RowViewHolder rowHolder = (RowViewHolder) holder;
        BaseAgendaRowInfo row = list.get(position);
        rowHolder.bind(row);
        // A recycled holder may still hold a previous master's inline views, so they are dropped
        // before each bind.
        rowHolder.inlineRows.removeAllViews();
        if (row instanceof MasterAgendaRowInfo) {
            LayoutInflater inflater = LayoutInflater.from(holder.itemView.getContext());
            for (BaseAgendaRowInfo inlineRow : ((MasterAgendaRowInfo) row).getInlineRows()) {
                View inlineView = inflater.inflate(R.layout.row_agenda_session, rowHolder.inlineRows, false);
                new RowViewHolder(inlineView).bind(inlineRow);
                rowHolder.inlineRows.addView(inlineView);
            }
        }
        rowHolder.inlineRows.setVisibility(rowHolder.inlineRows.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    static String formatTime(long epochSeconds) {
        // Hour and minute are taken in the default time zone and zero-padded: 32700 s in a UTC
        // zone gives 09:05.
        DateTime time = new DateTime(epochSeconds * 1000);
        return String.format("%02d:%02d", time.getHourOfDay(), time.getMinuteOfHour());
    }

    static class RowViewHolder extends RecyclerView.ViewHolder {
        final View color;
        final TextView time;
        final TextView title;
        final TextView subtitle;
        final LinearLayout inlineRows;

        RowViewHolder(View itemView) {
            super(itemView);
            color = itemView.findViewById(R.id.agenda_color);
            time = itemView.findViewById(R.id.agenda_time);
            title = itemView.findViewById(R.id.agenda_title);
            subtitle = itemView.findViewById(R.id.agenda_subtitle);
            inlineRows = itemView.findViewById(R.id.agenda_inline_rows);
        }

        void bind(BaseAgendaRowInfo row) {
            // A start of 0 or less shows no time, and an end of 0 or less shows only the start;
            // otherwise the text reads like 09:05 - 10:00.
            time.setText(row.start > 0 ? formatTime(row.start) + (row.end > 0 ? " - " + formatTime(row.end) : "") : "");
            title.setText(row.title);
            // Only a null subtitle falls back to the location; an empty one hides the field.
            String subtitleText = row.subtitle != null ? row.subtitle : row.location;
            subtitle.setText(subtitleText);
            subtitle.setVisibility(TextUtils.isEmpty(subtitleText) ? View.GONE : View.VISIBLE);
            color.setBackgroundColor(ThemeHelper.getInstance().parseColor(row.color, Themer.getColorPrimary()));
            // Rows without actions clear the listener, so a recycled view keeps none from an
            // earlier row. Actions run in list order, each on a new HashMap copy.
            itemView.setOnClickListener(row.actions == null || row.actions.isEmpty() ? null : v -> {
                for (Map<String, Object> action : row.actions) {
                    NavEventsUtils.runEvent(new HashMap<>(action));
                }
            });
        }
    }
}
