package com.prirero.android.cardblock.elements.actions;

import android.view.View;

import androidx.annotation.NonNull;

import com.prirero.android.cardblock.elements.CardElementMargin;

import java.util.List;

/**
 * The actions element of a card: a row of left- and right-aligned actions (an icon, a label or
 * both), each running an app script when tapped.
 */
public interface ActionsElementContract {

    interface ActionsElementView {
        void enableLeftActions();

        void disableLeftActions();

        void enableRightActions();

        void disableRightActions();

        void setBackgroundColor(int backgroundColor);

        void setLeftActions(@NonNull List<ActionElementImpl> leftActions);

        void setRightActions(@NonNull List<ActionElementImpl> rightActions);

        void setMargin(@NonNull CardElementMargin cardElementMargin);

        View getView();

        void setupView();
    }

    interface ActionsElementPresenter {
        void setup(ActionsElementConfig config);
    }

    interface ActionElement {
        enum ActionType {LABEL, ICON, ICON_WITH_LABEL, UNKNOWN}

        enum FontStyle {NORMAL, BOLD, ITALIC, BOLD_ITALIC}

        ActionType getActionType();

        String getActionIconUrl();

        String getActionLabelText();

        FontStyle getActionLabelFontStyle();

        float getActionLabelFontSize();

        int getActionLabelColor();

        /** Path of the app script the action runs. */
        String getActionPath();

        /** The script's params as JSON, spliced into the runscript link. */
        String getActionParams();
    }
}
