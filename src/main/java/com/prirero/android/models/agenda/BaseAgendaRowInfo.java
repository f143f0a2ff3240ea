package com.prirero.android.models.agenda;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * One row of an agenda day page. The "row_type" field picks the class: "master" rows hold inline
 * rows; any other type (session, break, ...) is a plain row. Times are epoch seconds. The last row
 * of a page carries the pagination info of the next page.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "row_type",
        visible = true, defaultImpl = BaseAgendaRowInfo.class)
@JsonSubTypes({@JsonSubTypes.Type(value = MasterAgendaRowInfo.class, name = "master")})
public class BaseAgendaRowInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    @JsonProperty("_id")
    public String id;
    @JsonProperty("row_type")
    public String rowType;
    @JsonProperty("title")
    public String title;
    @JsonProperty("subtitle")
    public String subtitle;
    @JsonProperty("location")
    public String location;
    @JsonProperty("start")
    public long start;
    @JsonProperty("end")
    public long end;
    @JsonProperty("color")
    public String color;
    @JsonProperty("image")
    public String image;
    /** Nav events run when the row is tapped. */
    @JsonProperty("actions")
    public List<Map<String, Object>> actions;
    @JsonProperty("next_page")
    public Map<String, Object> nextPage;

    public String getId() {
        return id;
    }

    public String getRowType() {
        return rowType;
    }

    public Map<String, Object> getNextPage() {
        return nextPage;
    }
}
