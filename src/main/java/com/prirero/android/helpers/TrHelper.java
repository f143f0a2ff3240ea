package com.prirero.android.helpers;

import android.content.res.Resources;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.models.PrireRoEvent;

import java.util.Locale;
import java.util.Map;

/**
 * Translations. The event's i18n document maps each key ("general.more") to a text or to texts by
 * language ({"en": "More", "fr": "Plus"}). Bundled translations are the app's string resources,
 * named after the key with dots as underscores (general.more -> R.string.general_more). A key that
 * is found nowhere is returned as it is.
 */
public class TrHelper {

    public static final TrHelper instance = new TrHelper();

    public static TrHelper getInstance() {
        return instance;
    }

    /**
     * The event's text for the key, else the bundled one, else the key.
     */
    @NonNull
    public String find(String key) {
        final String text = findInEvent(key);
        return text != null ? text : findBundled(key);
    }

    @NonNull
    public String findAndFormat(String key, Object... args) {
        return String.format(find(key), args);
    }

    @NonNull
    public String findAndFormatWithBundledBackup(String key, Object... args) {
        return args.length == 0 ? find(key) : String.format(find(key), args);
    }

    /**
     * The app's own translation of the key, in the device language, else the key.
     */
    @NonNull
    public String findBundled(String key) {
        if (key == null) return "";
        final PrireRoApplication app = PrireRoApplication.getInstance();
        final Resources resources = app.getResources();
        final int id = resources.getIdentifier(key.replace('.', '_'), "string", app.getPackageName());
        return id == 0 ? key : resources.getString(id);
    }

    @NonNull
    public String findWithDefaultLanguageOrUseTheEnglishFallback(String key) {
        return findBundled(key);
    }

    /**
     * The text under the key in a map of texts, in the device language when the value holds
     * texts by language.
     */
    @NonNull
    public String findWithSystemLanguage(String key, Map<String, ?> texts) {
        final String text = inLanguage(texts == null ? null : texts.get(key));
        return text == null ? key : text;
    }

    /**
     * A nav screen's text: the nav doc's own translations first, then the event's and the
     * bundled text under "{navString}.{key}", then those under the key alone.
     */
    @NonNull
    public String findNative(String key, String navString, @Nullable Map<String, Object> i18n) {
        final String own = i18n == null ? null : inLanguage(i18n.get(key));
        return own != null ? own : findNative(key, navString);
    }

    @NonNull
    public String findNative(String key, String navString) {
        final String navKey = navString + "." + key;
        final String text = findInEvent(navKey);
        if (text != null) return text;
        final String bundled = findBundled(navKey);
        return !bundled.equals(navKey) ? bundled : find(key);
    }

    @Nullable
    private String findInEvent(String key) {
        final PrireRoEvent event = PrireRoApplication.getInstance().getActiveEvent();
        if (event == null || event.getTranslationDocument() == null || key == null) return null;
        return inLanguage(event.getTranslationDocument().get(key));
    }

    @Nullable
    private static String inLanguage(@Nullable Object value) {
        if (value == null) return null;
        if (!(value instanceof Map)) return String.valueOf(value);
        final Map<?, ?> texts = (Map<?, ?>) value;
        Object text = texts.get(Locale.getDefault().getLanguage());
        if (text == null) text = texts.get("en");
        if (text == null && !texts.isEmpty()) text = texts.values().iterator().next();
        return text == null ? null : String.valueOf(text);
    }
}
