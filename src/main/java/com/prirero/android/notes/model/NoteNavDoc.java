package com.prirero.android.notes.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.models.navdoc.NavDoc;

import java.util.HashMap;

/**
 * The nav doc of the note editor (note_nav). Its features say which note it edits ("note_id"),
 * whether the note comes from the data source ("get_from_ds") and the card it belongs to
 * ("parent": a title and the scripts run when the card is tapped).
 */
public class NoteNavDoc extends NavDoc {
    private static final long serialVersionUID = 5741958230674405317L;

    @JsonProperty("features")
    protected HashMap<String, Object> features = new HashMap<>();

    public HashMap<String, Object> getFeatures() {
        return features == null ? new HashMap<>() : features;
    }
}
