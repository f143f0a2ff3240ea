package com.prirero.android.helpers;

import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.models.navdoc.NavDoc;
import com.prirero.android.utils.ObjectMapperFactory;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

import io.reactivex.Single;
import timber.log.Timber;

/**
 * Themes. The event's theme document ("theme") holds "default" (directives of every screen) and
 * "navs" (per nav type or nav id, laid over the default). The container theme (the app's own,
 * asset container_theme.json) themes the screens shown before an event: activation and event list.
 */
public class ThemeHelper {

    private static final ThemeHelper INSTANCE = new ThemeHelper();

    private EventTheme eventTheme;

    public static ThemeHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Directives of one theme document.
     */
    public static class EventTheme {
        private final JsonNode theme;

        EventTheme(JsonNode theme) {
            this.theme = theme;
        }

        @NonNull
        public JsonNode getDefault() {
            return theme.path("default");
        }

        /**
         * The default directives with those of the nav's type, then those of its id, laid over.
         */
        @NonNull
        public JsonNode getNav(@Nullable NavDoc navDoc) {
            final ObjectNode merged = getDefault().isObject() ? getDefault().deepCopy() : mapper().createObjectNode();
            if (navDoc != null) {
                merge(merged, theme.path("navs").path(navDoc.getNavType().getNavString()));
                if (navDoc.getId() != null) merge(merged, theme.path("navs").path(navDoc.getId()));
            }
            return merged;
        }

        private static void merge(ObjectNode target, JsonNode overrides) {
            final Iterator<Map.Entry<String, JsonNode>> fields = overrides.fields();
            while (fields.hasNext()) {
                final Map.Entry<String, JsonNode> field = fields.next();
                final JsonNode current = target.get(field.getKey());
                if (current != null && current.isObject() && field.getValue().isObject()) {
                    merge((ObjectNode) current, field.getValue());
                } else {
                    target.set(field.getKey(), field.getValue());
                }
            }
        }
    }

    public static class ContainerTheme {
        private final JsonNode theme;

        ContainerTheme(JsonNode theme) {
            this.theme = theme;
        }

        @NonNull
        public JsonNode getActivationScreens() {
            return theme.path("activation_screens");
        }

        /**
         * The container's theme of a nav screen, by its nav string.
         */
        @NonNull
        public JsonNode getNav(String navString) {
            return theme.path("navs").path(navString);
        }
    }

    private static ObjectMapper mapper() {
        return ObjectMapperFactory.getObjectMapper();
    }

    /**
     * The active event's theme, read once from its database; empty without an event or document.
     */
    @NonNull
    public synchronized EventTheme getEventTheme() {
        if (eventTheme == null) {
            JsonNode theme = mapper().createObjectNode();
            final PrireRoEvent event = PrireRoApplication.getInstance().getActiveEvent();
            if (event != null && event.getEventDatabase() != null) {
                try {
                    final Map<?, ?> doc = event.getEventDatabase().get(Map.class, "theme");
                    if (doc != null) theme = mapper().valueToTree(doc);
                } catch (Exception e) {
                    Timber.w(e, "No theme for event");
                }
            }
            eventTheme = new EventTheme(theme);
        }
        return eventTheme;
    }

    /**
     * Drops the loaded event theme, so the next use reads it again.
     */
    public synchronized void resetEventTheme() {
        eventTheme = null;
    }

    @NonNull
    public Single<ContainerTheme> getContainerTheme() {
        return Single.fromCallable(() -> {
            try (InputStream in = PrireRoApplication.getInstance().getAssets().open("container_theme.json")) {
                return new ContainerTheme(mapper().readTree(in));
            } catch (Exception e) {
                return new ContainerTheme(mapper().createObjectNode());
            }
        });
    }

    /**
     * The colour of "#RRGGBB" or "#AARRGGBB", or null when the text is no colour.
     */
    @Nullable
    public Integer parseColor(@Nullable String color) {
        if (color == null || color.isEmpty()) return null;
        try {
            return Color.parseColor(color.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public int parseColor(@Nullable String color, int defaultColor) {
        final Integer parsed = parseColor(color);
        return parsed == null ? defaultColor : parsed;
    }
}
