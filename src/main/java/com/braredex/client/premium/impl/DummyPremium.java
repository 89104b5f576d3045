/*
 * Fallback premium implementation: it never reports premium as active, gives null price info and
 * an empty subscription link, ignores connect and configure, and never starts a purchase.
 */
package com.braredex.client.premium.impl;

import androidx.fragment.app.FragmentActivity;

public class DummyPremium implements PremiumInterface {
    @Override
    public boolean isPremiumActive() {
        return false;
    }

    @Override
    public String getPriceInfo() {
        return null;
    }

    @Override
    public String getAppSubscriptionLink() {
        return "";
    }

    @Override
    public void connect() {

    }

    @Override
    public void configure(FragmentActivity activity, GCallback callback) {

    }

    @Override
    public boolean launchPurchaseFlow() {
        return false;
    }
}
