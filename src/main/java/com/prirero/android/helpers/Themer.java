/*
 * Reads colour and size directives from a theme's JSON node and applies them to toolbars, texts,
 * buttons, lists, spinners, search views and menu icons. Each theming method looks up its
 * directive by key, and a colour that does not parse leaves that property unchanged. Toolbars and
 * spinners fall back to the event's main colour, the default navigation bar background of the
 * event theme. Search views and menu icons take the navigation bar title colour, white when unset.
 * Event theme lookups go through the shared ThemeHelper instance, which loads the event's theme
 * once.
 */
package com.prirero.android.helpers;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.material.button.MaterialButton;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.R;

/**
 * Applies theme directives to views. A directive key names a node of the theme
 * ("navigation_bar", "button", "title", ...) with "background_color", "font_color", "font_size"
 * and, for bars and buttons, "title": {"font_color"}. A missing directive leaves the view as it is.
 */
public class Themer {

    private static final ThemeHelper themeHelper = ThemeHelper.getInstance();

    /**
     * A missing or object node, or text that is no colour, gives null, so callers skip the
     * property.
     */
    @Nullable
    private static Integer color(JsonNode node) {
        return themeHelper.parseColor(node.asText());
    }

    /**
     * path never returns null: a missing key gives a missing node whose own paths are missing too,
     * so only a null theme yields null here.
     */
    @Nullable
    private static JsonNode directive(String key, JsonNode theme) {
        return theme == null ? null : theme.path(key);
    }

    private static void background(View view, JsonNode node) {
        final Integer background = color(node.path("background_color"));
        if (view != null && background != null) view.setBackgroundColor(background);
    }

    /**
     * The event's main colour: its navigation bar background, else the app's primary colour.
     */
    public static Integer getColorPrimary() {
        // With no theme document the default node is missing, so the app's resource colour is
        // used.
        final Integer color = color(themeHelper.getEventTheme().getDefault().path("navigation_bar").path("background_color"));
        return color != null ? color : PrireRoApplication.getInstance().getResources().getColor(R.color.shell_primary);
    }

    /**
     * The colour of navigation bar texts and icons.
     */
    private static int getBarForegroundColor() {
        return themeHelper.parseColor(themeHelper.getEventTheme().getDefault().path("navigation_bar")
                .path("title").path("font_color").asText(), Color.WHITE);
    }

    public static void themeToolbar(String key, Toolbar toolbar, JsonNode theme) {
        final JsonNode node = directive(key, theme);
        if (node == null || toolbar == null) return;
        final Integer background = color(node.path("background_color"));
        // Unlike other views, the toolbar always gets a background: the directive's colour, else
        // the event's main colour.
        toolbar.setBackgroundColor(background != null ? background : getColorPrimary());
        final Integer title = color(node.path("title").path("font_color"));
        if (title != null) {
            toolbar.setTitleTextColor(title);
            final Drawable navigationIcon = toolbar.getNavigationIcon();
            // The title colour also tints the navigation icon, so both share one colour on the
            // bar.
            if (navigationIcon != null) navigationIcon.setColorFilter(title, PorterDuff.Mode.SRC_ATOP);
        }
    }

    public static void themeBackgroundView(String key, View view, JsonNode theme) {
        final JsonNode node = directive(key, theme);
        if (node != null) background(view, node);
    }

    public static void themeBackgroundView(View view, JsonNode theme) {
        if (theme != null) background(view, theme);
    }

    public static void themeScrollView(String key, View view, JsonNode theme) {
        themeBackgroundView(key, view, theme);
    }

    public static void themeTextView(String key, TextView textView, JsonNode theme) {
        final JsonNode node = directive(key, theme);
        if (node == null || textView == null) return;
        final Integer fontColor = color(node.path("font_color"));
        if (fontColor != null) textView.setTextColor(fontColor);
        // font_size must be a JSON number, applied in scale-independent pixels; text such as "14"
        // is ignored.
        if (node.path("font_size").isNumber()) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) node.path("font_size").asDouble());
        }
        background(textView, node);
    }

    public static void themeButton(String key, Button button, JsonNode theme) {
        final JsonNode node = directive(key, theme);
        if (node == null || button == null) return;
        final Integer background = color(node.path("background_color"));
        // A tint recolours the existing background drawable instead of replacing it, so the button
        // keeps its shape.
        if (background != null) button.setBackgroundTintList(ColorStateList.valueOf(background));
        final Integer fontColor = color(node.path("title").path("font_color"));
        if (fontColor != null) button.setTextColor(fontColor);
    }

    public static void themeMaterialButton(String key, MaterialButton button, JsonNode theme) {
        // MaterialButton extends Button, so the same directive keys apply.
        themeButton(key, button, theme);
    }

    /**
     * Tints the spinner with the directive's background colour, else the event's main colour.
     */
    public static void themeEndlessProgressWheel(String key, ProgressBar progressBar, JsonNode theme) {
        final JsonNode node = directive(key, theme);
        // The spinner is tinted even without a directive or theme, with the event's main colour.
        if (progressBar == null) return;
        final Integer tint = node == null ? null : color(node.path("background_color"));
        final ColorStateList tintList = ColorStateList.valueOf(tint != null ? tint : getColorPrimary());
        progressBar.setIndeterminateTintList(tintList);
        // Both tints are set so indeterminate and determinate modes show the same colour.
        progressBar.setProgressTintList(tintList);
    }

    /**
     * Background of the list; with withDivider, its separators take the directive's
     * "separator_color".
     */
    public static void themeList(String key, ListView listView, JsonNode theme, boolean withDivider) {
        final JsonNode node = directive(key, theme);
        if (node == null || listView == null) return;
        background(listView, node);
        final Integer separator = color(node.path("separator_color"));
        if (withDivider && separator != null) {
            listView.setDivider(new android.graphics.drawable.ColorDrawable(separator));
            // Set after setDivider, which sets the height from the drawable.
            listView.setDividerHeight(1);
        }
    }

    public static void themeRecyclerView(String key, RecyclerView recyclerView, JsonNode theme, boolean withBackground) {
        final JsonNode node = directive(key, theme);
        // The background is applied only when the caller asks for it.
        if (node != null && withBackground) background(recyclerView, node);
    }

    public static void themeSearchView(SearchView searchView) {
        if (searchView == null) return;
        final int foreground = getBarForegroundColor();
        final EditText text = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        if (text != null) {
            text.setTextColor(foreground);
            // The hint is the same colour at alpha 160 of 255, about 63% opaque.
            text.setHintTextColor(Color.argb(160, Color.red(foreground), Color.green(foreground), Color.blue(foreground)));
        }
        // The search and close icons of the appcompat SearchView layout; an absent one is skipped.
        for (int id : new int[]{androidx.appcompat.R.id.search_button, androidx.appcompat.R.id.search_close_btn}) {
            final ImageView icon = searchView.findViewById(id);
            if (icon != null) icon.setColorFilter(foreground, PorterDuff.Mode.SRC_ATOP);
        }
    }

    public static void themeMenuIcons(Menu menu) {
        if (menu == null) return;
        for (int i = 0; i < menu.size(); i++) {
            themeMenuItemIcon(menu.getItem(i));
        }
    }

    public static void themeMenuItemIcon(MenuItem item) {
        if (item == null || item.getIcon() == null) return;
        // mutate gives this item its own drawable state, so the filter does not recolour other
        // users of the same icon.
        final Drawable icon = item.getIcon().mutate();
        icon.setColorFilter(getBarForegroundColor(), PorterDuff.Mode.SRC_ATOP);
        item.setIcon(icon);
    }
}
