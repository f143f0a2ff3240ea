package com.prirero.android.cardblock.elements;

import android.view.View;

/**
 * One element of a card (a row of actions, ...), configured by its config C from the card's JSON.
 * setupView applies the config; getView returns the element's view to add to the card.
 */
public abstract class CardElementImpl<C> {

    private C cardElementConfig;

    public C getCardElementConfig() {
        return cardElementConfig;
    }

    public void setCardElementConfig(C cardElementConfig) {
        this.cardElementConfig = cardElementConfig;
    }

    public abstract View getView();

    public abstract void setupView();
}
