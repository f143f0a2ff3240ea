package com.prirero.android.models;

import androidx.annotation.NonNull;

import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.utils.RenderValues;

import java.util.Map;

/**
 * A person that a new message can be sent to. The label is the nav doc's "recipient" template
 * rendered with the person's values, the id its "recipient_id" template (the row's _id by
 * default); the recipient list filters and shows the label.
 */
public class Recipient {

    public static final String LABEL_TEMPLATE = "recipient";
    public static final String ID_TEMPLATE = "recipient_id";

    private final String id;
    private final String label;

    public Recipient(Map<String, Object> person, Map<String, String> templates) {
        final RenderValues values = new RenderValues(person);
        id = MustacheHelper.execute(template(templates, ID_TEMPLATE, "{{_id}}"), values);
        label = MustacheHelper.execute(template(templates, LABEL_TEMPLATE, "{{fname}} {{lname}}"), values).trim();
    }

    private static String template(Map<String, String> templates, String key, String defaultTemplate) {
        final String template = templates == null ? null : templates.get(key);
        return template == null ? defaultTemplate : template;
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
