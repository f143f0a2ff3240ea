package com.prirero.android.models.agenda;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A master slot (e.g. parallel tracks) drawn with its inline rows below it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MasterAgendaRowInfo extends BaseAgendaRowInfo {

    private static final long serialVersionUID = 1L;

    @JsonProperty("inline_rows")
    private ArrayList<BaseAgendaRowInfo> inlineRows = new ArrayList<>();

    public List<BaseAgendaRowInfo> getInlineRows() {
        return inlineRows;
    }
}
