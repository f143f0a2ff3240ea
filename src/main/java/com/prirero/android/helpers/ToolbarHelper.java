/*
 * Builds a toolbar's child views from a NavDoc's list of toolbar items, rendering each item's
 * title, image and event targets through MustacheHelper with the given RenderValues. setupToolbar
 * walks the items in order and does one of three things: it inflates a themed Button or
 * ImageButton, inserts fixed or flexible space when the container is a FlexibleLayout, or fills a
 * SegmentedControl with one button per element. Click listeners parse each rendered target into a
 * PrireRoUri and run its function against the fragment passed in. getEventTargets supplies the
 * rendered target strings that each listener iterates.
 */
package com.prirero.android.helpers;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.R;
import com.prirero.android.api.PrireRoUri;
import com.prirero.android.functions.PrireRoFunction;
import com.prirero.android.models.NavEvent;
import com.prirero.android.models.ToolbarItem;
import com.prirero.android.models.navdoc.NavDoc;
import com.prirero.android.ui.elements.FlexibleLayout;
import com.prirero.android.ui.elements.SegmentedControl;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.image.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public final class ToolbarHelper {

    protected static final String TAG = "ToolbarHelper";

    private ToolbarHelper() {}

    /**
     * Returns the rendered target strings of the events whose type is Tap, in list order; other
     * events are skipped, and an empty list gives an empty result. Each target is expanded by
     * MustacheHelper against values here, once, so placeholders are resolved when the toolbar is
     * built rather than at tap time.
     */
    public static List<String> getEventTargets(List<NavEvent> events, NavEvent.NavEventType type, RenderValues values) {
        List<String> targets = new ArrayList<>();
        for (NavEvent event : events) {
            if (event.getType() != NavEvent.NavEventType.Tap) {
                continue;
            }
            targets.add(MustacheHelper.execute(event.getTarget(), values));
        }
        return targets;
    }

    public static void setupToolbar(final NavDoc navDoc, RenderValues values, ViewGroup toolbar, final Fragment fragment) {
        // An empty item list returns before removeAllViews, so any views the container already
        // holds stay in place.
        if (navDoc.getToolbar().isEmpty()) {
            return;
        }

        LayoutInflater layoutInflater = LayoutInflater.from(toolbar.getContext());

        // We start with a fresh view
        toolbar.removeAllViews();

        // Views are added in item order, so the NavDoc's list order is the on-screen order.
        for (ToolbarItem button : navDoc.getToolbar()) {

            final ToolbarItem.ToolbarItemType buttonType = button.getItemType();

            if (buttonType == ToolbarItem.ToolbarItemType.Button || buttonType == ToolbarItem.ToolbarItemType.ImageButton) {
                // Both title and image are rendered for either button kind; only the one matching
                // the item type is used below.
                final String title = MustacheHelper.execute(button.getTitle(), values);
                final String imageUrl = MustacheHelper.execute(button.getImage(), values);
                final List<String> tapEvents = getEventTargets(button.getEvents(), NavEvent.NavEventType.Tap, values);
                // Each target runs in turn. If parsing or executing one throws, the warning is
                // logged with the exception and the loop moves to the next target, so one bad
                // target does not stop the rest. A parsed URI with no function is skipped.
                View.OnClickListener onClickListener = v -> {
                    for (String targetString : tapEvents) {
                        try {
                            PrireRoUri event = PrireRoUri.parse(targetString);
                            PrireRoFunction function = event.getFunction();
                            if (null != function) {
                                function.execute(fragment);
                            }
                        } catch (Exception e) {
                            PrireRoLog.w(TAG, "Unable to execute event string: " + targetString, e);
                        }
                    }
                };
                // The shared layout holds both a Button and an ImageButton; only the one matching
                // the item type is made visible and wired up. It is inflated with attachToRoot
                // false and added explicitly once set up.
                ViewGroup buttonLayout = (ViewGroup) layoutInflater.inflate(R.layout.button_toolbar, toolbar, false);
                LayoutHelper.matchParentHeight(buttonLayout);
                if (buttonType == ToolbarItem.ToolbarItemType.Button) {
                    Button barButtonView = buttonLayout.findViewById(R.id.button);
                    barButtonView.setText(title);
                    barButtonView.setOnClickListener(onClickListener);
                    barButtonView.setVisibility(View.VISIBLE);

                    themeButton(navDoc, barButtonView);
                } else {
                    ImageButton imageButtonView = buttonLayout.findViewById(R.id.image_button);
                    imageButtonView.setOnClickListener(onClickListener);
                    imageButtonView.setVisibility(View.VISIBLE);
                    // The image may arrive after the first layout pass, so requestLayout lets the
                    // button resize to the loaded drawable.
                    ImageLoader.displayImage(imageUrl, imageButtonView, new ImageLoader.ImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(@Nullable Drawable drawable) {
                            // Re-layout once the image has been loaded
                            imageButtonView.requestLayout();
                        }
                    });
                }

                toolbar.addView(buttonLayout);

            } else if (buttonType == ToolbarItem.ToolbarItemType.Space) {

                // Space items only take effect in a FlexibleLayout; other containers add nothing
                // for them. A positive width gives a fixed gap of that width, while zero or a
                // negative width gives a flexible space.
                if (toolbar instanceof FlexibleLayout) {
                    int width = button.getWidth();
                    if (width > 0) {
                        ((FlexibleLayout) toolbar).addFixedSpace(width);
                    } else {
                        ((FlexibleLayout) toolbar).addFlexibleSpace();
                    }
                }

            } else if (buttonType == ToolbarItem.ToolbarItemType.SegmentedControl) {
                SegmentedControl segmentedControlView = (SegmentedControl) layoutInflater.inflate(R.layout.segmentedcontrol_toolbar, toolbar, false);

                // The theme is looked up once per segmented control and shared by all of its
                // buttons.
                JsonNode theme = ThemeHelper.getInstance().getEventTheme().getNav(navDoc);

                for (ToolbarItem.SegmentedControlElement segmentedControlButton : button.getElements()) {

                    final SegmentedControl.SegmentedButton segmentedButton = segmentedControlView.addButton(
                            MustacheHelper.execute(segmentedControlButton.getTitle(), values),
                            theme);

                    final List<String> taps = getEventTargets(segmentedControlButton.getEvents(), NavEvent.NavEventType.Tap, values);

                    segmentedButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The segment is selected before its targets run, so it shows as
                            // chosen even if a target fails. Unlike the button listener, the
                            // warning here leaves out the exception.
                            segmentedButton.select();
                            for (String targetString : taps) {
                                try {
                                    PrireRoUri event = PrireRoUri.parse(targetString);
                                    PrireRoFunction function = event.getFunction();
                                    if (null != function) {
                                        function.execute(fragment);
                                    }
                                } catch (Exception e) {
                                    PrireRoLog.w(TAG, "Unable to execute event: " + targetString);
                                }
                            }
                        }
                    });
                }

                // Called after every element has been added and before the control is put into the
                // toolbar.
                segmentedControlView.displayButtons();
                toolbar.addView(segmentedControlView);
            }
        }
    }

    /**
     * Styles a plain toolbar Button with the "bar_button" entry of this NavDoc's nav theme; image
     * buttons do not go through this.
     */
    private static void themeButton(NavDoc navDoc, Button button) {
        JsonNode theme = ThemeHelper.getInstance().getEventTheme().getNav(navDoc);
        Themer.themeButton("bar_button", button, theme);
    }
}
