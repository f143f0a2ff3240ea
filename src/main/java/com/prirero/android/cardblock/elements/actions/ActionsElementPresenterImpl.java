/*
 * Pushes an ActionsElementConfig into its view in one setup() call. Each side gets its list and is
 * then enabled, or is disabled when its list is empty. The background colour and margins are set
 * after that.
 */
package com.prirero.android.cardblock.elements.actions;

import android.graphics.Color;

import com.prirero.android.helpers.ThemeHelper;

/**
 * Hands an actions element's config to its view: each side is enabled only when it has actions.
 */
public class ActionsElementPresenterImpl implements ActionsElementContract.ActionsElementPresenter {

    private final ActionsElementContract.ActionsElementView view;

    public ActionsElementPresenterImpl(ActionsElementContract.ActionsElementView view) {
        this.view = view;
    }

    @Override
    public void setup(ActionsElementConfig config) {
        if (config == null) {
            // A null config is treated as empty, so both sides are disabled, the colour falls back
            // and the margins are 0.
            config = new ActionsElementConfig();
        }
        if (config.getLeftActions().isEmpty()) {
            view.disableLeftActions();
        } else {
            view.setLeftActions(config.getLeftActions());
            view.enableLeftActions();
        }
        if (config.getRightActions().isEmpty()) {
            view.disableRightActions();
        } else {
            view.setRightActions(config.getRightActions());
            view.enableRightActions();
        }
        // Color.TRANSPARENT is the fallback when background_color is absent.
        view.setBackgroundColor(ThemeHelper.getInstance().parseColor(config.getBackgroundColor(), Color.TRANSPARENT));
        view.setMargin(config.getMargin());
    }
}
