package com.prirero.android.helpers;

import com.prirero.android.PrireRoApplication;

/**
 * Texts of the activation screens, which may name the app's brand.
 */
public class ActivationHelper {

    public static final String BRAND_PLACEHOLDER = "{brand}";

    /**
     * The translation of the key (a text that is no key stays as it is), with "{brand}" replaced
     * by the app's brand.
     */
    public static String translateBranding(String key) {
        final String text = TrHelper.getInstance().find(key);
        final String brand = PrireRoApplication.getInstance().getAppBranding();
        return brand == null ? text : text.replace(BRAND_PLACEHOLDER, brand);
    }
}
