/*
 * Jackson-bound agenda calendar that holds the list of days and the index of the selected one; the
 * index has a setter so the screen can record a new choice.
 */
package com.prirero.android.models.agenda;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The agenda's days and the selected one (a calendar index, disabled days included).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CalendarInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    @JsonProperty("days")
    private ArrayList<DayInfo> days = new ArrayList<>();
    /**
     * An index into days that counts disabled days too; without "selected_day" it is 0, the first
     * day.
     */
    @JsonProperty("selected_day")
    private int selectedDay;

    public List<DayInfo> getDays() {
        return days;
    }

    public int getSelectedDay() {
        return selectedDay;
    }

    public void setSelectedDay(int selectedDay) {
        this.selectedDay = selectedDay;
    }
}
