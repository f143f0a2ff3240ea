/*
 * Row model for a list of events, invitations and section headers: it holds the display data of
 * one row and works out which time group and category the row belongs in. Event and invitation
 * rows get an id of the form "id:username", so the same event under two users gives two distinct
 * rows. Header rows keep the bare id, which also names their time status. Equality and hashing use
 * only that id.
 */
package com.prirero.android.eventlist.data;

import androidx.core.util.Pair;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.models.Invitation;
import com.prirero.android.models.InvitationResponse;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.ui.inflaters.rowinfo.RowInfo;

import java.util.LinkedHashMap;
import java.util.Objects;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class EventRowInfo extends RowInfo {

    private static final long serialVersionUID = -4495443267116930104L;

    public enum StageStatus{

        /**
         * Matching in fromString ignores case, so "testing" maps to TESTING.
         */
        PRODUCTION ("PRODUCTION"),
        TESTING ("TESTING"),
        UNKNOWN ("UNKNOWN");

        private final String stageStatus;

        StageStatus(String stageStatus){
            this.stageStatus = stageStatus;
        }

        public String getStageStatusString(){
            return stageStatus;
        }
        /**
         * Anything that matches no constant, null included, gives UNKNOWN, because
         * equalsIgnoreCase(null) is false.
         */
        public static StageStatus fromString(String text) {
            for (StageStatus type : StageStatus.values()) {
                if (type.stageStatus.equalsIgnoreCase(text)) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    public enum Type {EVENT, INVITATION, HEADER}

    public String id;
    public String title;
    public String subtitle;
    public String username;
    public int order;
    public String imageBlogKey;
    public DateTime eventStart;
    public DateTime eventEnd;
    public DateTimeZone eventTimeZone;
    public Type type;
    public StageStatus stage;
    public PrireRoEvent event;
    public PrireRoEvent parentEvent;
    public Invitation invitation;
    public String categoryId;
    public boolean isLocked;

    public EventRowInfo(Type type, String id, String username) {
        this.type = type;
        this.id = id + ":" + username;
    }

    public EventRowInfo(String id) {
        this.id = id;
        type = Type.HEADER;
    }
    /**
     * Looks up the group keyed by the lowercased status name, so PAST uses key "past". The result
     * is null when groups has no such key.
     */
    private InvitationResponse.Category getTimeStatusCategory(LinkedHashMap<String, InvitationResponse.Category> groups){
        return groups.get(getTimeStatus().name().toLowerCase());
    }

    /**
     * Checks run in a fixed order: the active event, then the testing stage, then dates. A testing
     * event that is also active reports SELECTED. Example: a start one hour ago and an end one
     * hour ahead pass both date checks and give CURRENT.
     */
    public PrireRoEvent.EventTimeStatus getTimeStatus() {
        if (type == Type.HEADER) {
            return PrireRoEvent.EventTimeStatus.fromString(id);
        } else {
            if (event != null && event.equals(PrireRoApplication.getInstance().getActiveEvent())) {
                return PrireRoEvent.EventTimeStatus.SELECTED;
            }
            if (stage != null && stage == EventRowInfo.StageStatus.TESTING){
                return PrireRoEvent.EventTimeStatus.TESTING;
            }
            // identity check against the sentinel for unknown dates
            if (eventStart != PrireRoEvent.UNKNOWN_DATE_TIME && eventEnd != PrireRoEvent.UNKNOWN_DATE_TIME) {
                if (eventEnd.isBeforeNow()) {
                    return PrireRoEvent.EventTimeStatus.PAST;
                } else if (eventStart.isAfterNow()) {
                    return PrireRoEvent.EventTimeStatus.UPCOMING;
                }

                return PrireRoEvent.EventTimeStatus.CURRENT;
            }

            // Reached when either date is the unknown-date sentinel.
            return PrireRoEvent.EventTimeStatus.UNKNOWN;
        }
    }

    /**
     * The active event, matched by event id, always goes to its time-status group whatever its
     * categoryId says. Any other row uses the category paired with its categoryId in categories.
     * It falls back to the time-status group when categoryId is null or has no entry.
     */
    public InvitationResponse.Category getCategory(LinkedHashMap<String, InvitationResponse.Category> groups,
                                LinkedHashMap<String, Pair<InvitationResponse.Category, EventRowInfo>> categories) {
        if(event != null && PrireRoApplication.getInstance().getActiveEvent()!= null &&
                event.getEventId().equals(PrireRoApplication.getInstance().getActiveEvent().getEventId())){
            return getTimeStatusCategory(groups);
        }
        if(categoryId == null){
            return getTimeStatusCategory(groups);
        }
        else if(categories.get(categoryId) != null){
            return categories.get(categoryId).first;
        }
        return getTimeStatusCategory(groups);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EventRowInfo)) return false;
        EventRowInfo that = (EventRowInfo) o;
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals, which compares only id.
        return id.hashCode();
    }
}
