/*
 * Turns installed events and invitations into RecyclerView rows grouped under headers.
 * refreshEventList and removeEvent change allRows, while search and filter change the query and
 * the testing flag. Each of them then rebuilds shownRows through buildRows, which drops
 * non-matching rows, groups the rest by category and sorts the groups by their order. The static
 * helpers build an event's row and parse dates and time zones, and EventListRepository reuses them
 * for invitations. Binding fills the title, subtitle, dates, status label and image, and hands
 * clicks to the listener.
 */
package com.prirero.android.eventlist.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.R;
import com.prirero.android.api.PrireRoNode;
import com.prirero.android.eventlist.data.EventRowInfo;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.models.InvitationResponse;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.utils.image.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import timber.log.Timber;

/**
 * Rows of the event list: installed events and invitations under a header per group. A row goes
 * to its invitation category, else to the group of its time status (selected, testing, current,
 * upcoming, unknown, past). Search and the testing filter narrow the rows.
 */
public class EventAdapter extends RecyclerView.Adapter<EventAdapter.ViewHolder> {

    /**
     * TYPE_ROW and TYPE_CELL inflate the same layout; only TYPE_HEADER uses the header layout.
     */
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_ROW = 1;
    public static final int TYPE_CELL = 2;

    public interface EventAdapterListener {
        void onItemClick(View v, int position, EventRowInfo eventRowInfo);
        void onItemLongClick(View v, int position, EventRowInfo eventRowInfo);
        /**
         * Called only from filter, after the rows have been rebuilt.
         */
        void onListFiltered();
    }

    private final EventAdapterListener listener;
    /**
     * allRows holds every row as given; shownRows is derived from it by buildRows, and adapter
     * positions refer to shownRows.
     */
    private final List<EventRowInfo> allRows = new ArrayList<>();
    /**
     * Invitation categories from the last refresh. buildRows passes them to each row's getCategory
     * together with the time-status groups.
     */
    private final List<InvitationResponse.Category> categories = new ArrayList<>();
    private final List<EventRowInfo> shownRows = new ArrayList<>();
    /**
     * Trimmed and lower-cased; an empty query matches every row.
     */
    private String query = "";
    private boolean testingOnly;

    public EventAdapter(EventAdapterListener listener) {
        this.listener = listener;
    }

    /**
     * The row of an installed event, or null without an event. Dates, time zone and stage come
     * from the event's description ("start", "end", "timezone", "stage").
     */
    @Nullable
    public static EventRowInfo preCalculateRowInfoForEvent(@Nullable PrireRoEvent event) {
        if (event == null) {
            return null;
        }
        // The row is keyed by the event id and the person id. When the description map is missing,
        // each date field becomes its unknown value and the stage is parsed from null.
        final EventRowInfo rowInfo = new EventRowInfo(EventRowInfo.Type.EVENT, event.getEventId(), event.getPersonId());
        final Map<String, Object> description = event.getEventDescription();
        rowInfo.event = event;
        rowInfo.title = event.getEventName();
        rowInfo.categoryId = event.getCategoryId();
        rowInfo.eventTimeZone = timeZone(description == null ? null : description.get("timezone"));
        rowInfo.eventStart = dateTime(description == null ? null : description.get("start"));
        rowInfo.eventEnd = dateTime(description == null ? null : description.get("end"));
        rowInfo.stage = EventRowInfo.StageStatus.fromString(description == null ? null : (String) description.get("stage"));
        // Only a venue that is a map gives a subtitle, taken from its city; otherwise the subtitle
        // stays unset.
        if (description != null && description.get("venue") instanceof Map) {
            final Object city = ((Map<?, ?>) description.get("venue")).get("city");
            rowInfo.subtitle = city == null ? null : city.toString();
        }
        return rowInfo;
    }

    @Nullable
    public static DateTimeZone timeZone(@Nullable Object timeZone) {
        try {
            return timeZone == null ? null : DateTimeZone.forID(timeZone.toString());
        } catch (IllegalArgumentException e) {
            Timber.w(e);
            return null;
        }
    }

    /**
     * An ISO date, else PrireRoEvent.UNKNOWN_DATE_TIME.
     */
    @NonNull
    public static DateTime dateTime(@Nullable Object date) {
        try {
            return date == null ? PrireRoEvent.UNKNOWN_DATE_TIME : DateTime.parse(date.toString());
        } catch (IllegalArgumentException e) {
            Timber.w(e);
            return PrireRoEvent.UNKNOWN_DATE_TIME;
        }
    }

    public void refreshEventList(List<EventRowInfo> eventRowInfoList, @Nullable List<InvitationResponse.Category> invitationCategories) {
        // Copies the given elements into the adapter's own list; null categories leave none.
        allRows.clear();
        allRows.addAll(eventRowInfoList);
        categories.clear();
        if (invitationCategories != null) {
            categories.addAll(invitationCategories);
        }
        buildRows();
    }

    public void removeEvent(@Nullable EventRowInfo eventRowInfo) {
        // Removes by equals, and rebuilds only when the row was actually present.
        if (eventRowInfo != null && allRows.remove(eventRowInfo)) {
            buildRows();
        }
    }

    public void search(@Nullable String query) {
        // Lower-cased with the default locale, the same way matches lowers titles and subtitles;
        // for example, "  Berlin " becomes "berlin".
        this.query = query == null ? "" : query.trim().toLowerCase(Locale.getDefault());
        buildRows();
    }

    /**
     * Shows only the rows of events still in testing, or all rows again.
     */
    public void filter(boolean testingOnly) {
        this.testingOnly = testingOnly;
        buildRows();
        // Unlike search, filter also notifies the listener.
        listener.onListFiltered();
    }

    private boolean matches(EventRowInfo row) {
        // The testing filter is checked first; a row that passes it must then contain the query in
        // its title or its subtitle.
        if (testingOnly && row.stage != EventRowInfo.StageStatus.TESTING) {
            return false;
        }
        return query.isEmpty()
                || (row.title != null && row.title.toLowerCase(Locale.getDefault()).contains(query))
                || (row.subtitle != null && row.subtitle.toLowerCase(Locale.getDefault()).contains(query));
    }

    private void buildRows() {
        final TrHelper trHelper = TrHelper.getInstance();
        final LinkedHashMap<String, InvitationResponse.Category> groups = new LinkedHashMap<>();
        final PrireRoEvent.EventTimeStatus[] statuses = PrireRoEvent.EventTimeStatus.values();
        for (int i = 0; i < statuses.length; i++) {
            // Keys are lower-cased enum names, which also select each section's bundled title.
            final String key = statuses[i].name().toLowerCase();
            // Past events come last, after the invitation categories.
            final int order = statuses[i] == PrireRoEvent.EventTimeStatus.PAST ? Integer.MAX_VALUE : i - statuses.length;
            groups.put(key, new InvitationResponse.Category(key, trHelper.findBundled("eventslist.sections." + key), order));
        }
        // Maps each invitation category id to the category and a header row for it, for
        // getCategory to look up.
        final LinkedHashMap<String, Pair<InvitationResponse.Category, EventRowInfo>> categoryHeaders = new LinkedHashMap<>();
        for (InvitationResponse.Category category : categories) {
            categoryHeaders.put(category.id, new Pair<>(category, new EventRowInfo(category.id)));
        }

        final LinkedHashMap<InvitationResponse.Category, List<EventRowInfo>> grouped = new LinkedHashMap<>();
        for (EventRowInfo row : allRows) {
            // Header rows in allRows are skipped, because buildRows creates its own headers.
            if (row.type == EventRowInfo.Type.HEADER || !matches(row)) {
                continue;
            }
            InvitationResponse.Category category = row.getCategory(groups, categoryHeaders);
            // A row that getCategory places nowhere goes to the unknown group.
            if (category == null) {
                category = groups.get(PrireRoEvent.EventTimeStatus.UNKNOWN.name().toLowerCase());
            }
            // grouped is a LinkedHashMap, so groups keep the order they were first seen in and
            // rows keep allRows order within a group.
            List<EventRowInfo> rows = grouped.get(category);
            if (rows == null) {
                rows = new ArrayList<>();
                grouped.put(category, rows);
            }
            rows.add(row);
        }
        final List<InvitationResponse.Category> ordered = new ArrayList<>(grouped.keySet());
        // The sort is stable, so groups with equal order stay in first-seen order.
        Collections.sort(ordered, (a, b) -> Integer.compare(a.order, b.order));

        // Only groups with at least one matching row get a header, so empty sections never show.
        shownRows.clear();
        for (InvitationResponse.Category category : ordered) {
            final EventRowInfo header = new EventRowInfo(category.id);
            header.title = category.title;
            shownRows.add(header);
            shownRows.addAll(grouped.get(category));
        }
        // The whole list is rebuilt, so every item is invalidated at once.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        if (shownRows.get(position).type == EventRowInfo.Type.HEADER) {
            return TYPE_HEADER;
        }
        // Tablets show the event rows as half-width cells.
        return PrireRoApplication.getInstance().isTablet() ? TYPE_CELL : TYPE_ROW;
    }

    @Override
    public int getItemCount() {
        return shownRows.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new ViewHolder(inflater.inflate(viewType == TYPE_HEADER ? R.layout.row_event_header : R.layout.row_event, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final EventRowInfo row = shownRows.get(position);
        holder.title.setText(row.title);
        if (row.type == EventRowInfo.Type.HEADER) {
            holder.itemView.setOnClickListener(null);
            holder.itemView.setOnLongClickListener(null);
            return;
        }
        holder.subtitle.setText(row.subtitle);
        holder.dates.setText(dates(row));
        // The status label shows for invitations and for testing events; an invitation always
        // shows the invitation text, even when it is also in testing.
        holder.status.setVisibility(row.stage == EventRowInfo.StageStatus.TESTING || row.type == EventRowInfo.Type.INVITATION ? View.VISIBLE : View.GONE);
        holder.status.setText(TrHelper.getInstance().findBundled(row.type == EventRowInfo.Type.INVITATION
                ? "eventslist.invitation" : "eventslist.testing"));
        // Installed events build their icon URL from their node URL plus "/api/v1/" and the event
        // id; invitations use their own imageUrl, and a row with neither passes null.
        final String imageUrl = row.event != null
                ? PrireRoNode.eventIconUrl(row.event.getNodeUrl() + "/api/v1/", row.event.getEventId())
                : row.invitation != null ? row.invitation.imageUrl : null;
        ImageLoader.displayImageWithPlaceHolder(imageUrl, holder.image, R.drawable.event_placeholder);
        holder.itemView.setContentDescription(row.title);
        // The position is read when the click happens, while the row is the one captured at bind
        // time.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(v, holder.getAdapterPosition(), row));
        holder.itemView.setOnLongClickListener(v -> {
            listener.onItemLongClick(v, holder.getAdapterPosition(), row);
            // Returning true consumes the long press, so no click follows it.
            return true;
        });
    }

    private static String dates(EventRowInfo row) {
        // Both dates must be known; if either is missing or UNKNOWN_DATE_TIME, the result is an
        // empty string.
        if (row.eventStart == null || row.eventEnd == null
                || row.eventStart == PrireRoEvent.UNKNOWN_DATE_TIME || row.eventEnd == PrireRoEvent.UNKNOWN_DATE_TIME) {
            return "";
        }
        DateTimeFormatter fmt = DateTimeFormat.shortDate();
        // Both ends print in the event's zone when it has one, otherwise in the device's default
        // zone, so the same event can show different days on devices in different zones.
        if (row.eventTimeZone != null) {
            fmt = fmt.withZone(row.eventTimeZone);
        }
        return fmt.print(row.eventStart) + " - " + fmt.print(row.eventEnd);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView subtitle;
        final TextView dates;
        final TextView status;
        final ImageView image;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.eventTitle);
            subtitle = itemView.findViewById(R.id.eventSubtitle);
            dates = itemView.findViewById(R.id.eventDates);
            status = itemView.findViewById(R.id.eventStatus);
            image = itemView.findViewById(R.id.eventImage);
        }
    }
}
