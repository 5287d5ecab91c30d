package io.emma.android.model;

/**
 * Holds the id of the promo last handed to the app's fragment tab.
 */
public class EMMAFragmentWebView {

    public static String promoId;
}
