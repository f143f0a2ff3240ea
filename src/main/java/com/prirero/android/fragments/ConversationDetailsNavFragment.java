/*
 * Conversation details screen with a toolbar save action that is shown only while the details are
 * being edited. onCreateView builds a ConversationDetailsFragmentView from the inherited navDoc
 * and loads the details; the view's listener toggles the save item, and tapping that item asks the
 * view to save. setNavMenu must run before the view reports an edit state, since the save item is
 * created there.
 */
package com.prirero.android.fragments;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.models.navdoc.MessageNavDoc;
import com.prirero.android.ui.views.ConversationDetailsFragmentView;

public class ConversationDetailsNavFragment extends BaseConversationNavFragment<MessageNavDoc, ConversationDetailsFragmentView> {
    private static final String EXTRA_NAV_DOC = "ConversationDetailsNavFragment#NavDoc";

    private MenuItem saveDetailsMenuItem;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final ViewGroup rootView = (ViewGroup) inflateFragmentView(inflater, container, R.layout.fragment_conversation_details_nav);
        navView = new ConversationDetailsFragmentView(ConversationDetailsNavFragment.this, navDoc, rootView);
        // Assumes setNavMenu has already created saveDetailsMenuItem; the flag from the view sets
        // whether the save action is visible.
        navView.setListener(isEdit -> {
            saveDetailsMenuItem.setVisible(isEdit);
        });
        navView.loadDetails();
        return rootView;
    }

    @Override
    protected void onReloadTriggered() {
        navView.onReloadTriggered();
    }

    @Override
    public boolean providesOptionsMenu() {
        return true;
    }

    @Override
    public void setNavMenu() {
        // The item is drawn through a custom action view, so taps reach the action view's click
        // listener set below.
        saveDetailsMenuItem = toolbar.getMenu().add(0, 0, 0, "Save");
        final View saveView = LayoutInflater.from(getContext()).inflate(R.layout.navigation_menu_item, null);
        final ImageView saveIcon = (ImageView) saveView.findViewById(R.id.navIcon);
        TypedValue typedValue = new TypedValue();
        PrireRoApplication.getInstance().getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, typedValue, true);
        saveView.setBackgroundResource(typedValue.resourceId);
        // path() returns a missing node rather than null, so absent theme keys do not throw; the
        // second argument is the fallback colour, white, passed to parseColor.
        saveIcon.setColorFilter(ThemeHelper.getInstance().parseColor(getNavThemeDirectives()
                .path("navigation_bar").path("title").path("font_color").asText(), Color.WHITE), PorterDuff.Mode.SRC_ATOP);

        saveIcon.setImageDrawable(getResources().getDrawable(R.drawable.vector_done));
        saveDetailsMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        saveDetailsMenuItem.setActionView(saveView);
        saveDetailsMenuItem.getActionView().setOnClickListener(view -> {
            navView.saveDetails();
        });
        // Starts hidden until the view reports that editing has begun.
        saveDetailsMenuItem.setVisible(false);
    }

    @Override
    public void setTitle() {
        // The title text is looked up by translation key.
        super.setTitle(getTrHelper().find("conversation_nav.details.title"));
    }
}
