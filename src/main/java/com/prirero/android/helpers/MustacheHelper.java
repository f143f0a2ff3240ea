package com.prirero.android.helpers;

import androidx.annotation.Nullable;

import com.github.mustachejava.DefaultMustacheFactory;
import com.github.mustachejava.MustacheException;
import com.github.mustachejava.MustacheFactory;
import com.prirero.android.utils.RenderValues;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;

/**
 * Renders the Mustache templates of the event's documents (titles, rows, action targets) with
 * render values. Values are written as they are, not HTML-escaped: templates give texts and URIs.
 */
public class MustacheHelper {

    private static final MustacheFactory FACTORY = new DefaultMustacheFactory() {
        @Override
        public void encode(String value, Writer writer) {
            try {
                writer.write(value);
            } catch (IOException e) {
                throw new MustacheException("Unable to write " + value, e);
            }
        }
    };

    /**
     * A null template gives null; a template without tags is returned as it is.
     */
    public static String execute(@Nullable String template, @Nullable Map<String, ?> values) {
        if (template == null || !template.contains("{{")) {
            return template;
        }
        final StringWriter writer = new StringWriter();
        FACTORY.compile(new StringReader(template), template)
                .execute(writer, values == null ? new RenderValues() : values);
        return writer.toString();
    }

    /**
     * Renders the template with the render values and one more value under the key.
     */
    public static String execute(@Nullable String template, String key, Object value) {
        final RenderValues values = new RenderValues();
        values.put(key, value);
        return execute(template, values);
    }
}
