package com.prirero.android.models;

import androidx.annotation.NonNull;

import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.utils.RenderValues;

import java.util.Map;

/**
 * A person that a new message can be sent to. The label is the nav doc's "recipient" template
 * rendered with the person's values; the recipient list filters and shows it.
 */
public class Recipient {

    public static final String LABEL_TEMPLATE = "recipient";
    static final String DEFAULT_LABEL_TEMPLATE = "{{fname}} {{lname}}";

    private final String id;
    private final String label;

    public Recipient(Map<String, Object> person, Map<String, String> templates) {
        id = person.get("_id") == null ? null : String.valueOf(person.get("_id"));
        String template = templates == null ? null : templates.get(LABEL_TEMPLATE);
        String rendered = MustacheHelper.execute(template == null ? DEFAULT_LABEL_TEMPLATE : template, new RenderValues(person));
        label = rendered == null ? "" : rendered.trim();
    }

    public String getId() {
        return id;
    }

    @NonNull
    @Override
    public String toString() {
        return label;
    }
}
