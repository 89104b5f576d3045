/*
 * Contract for premium status, price info, subscription link, connecting, setup with an activity
 * and a GCallback, and launching a purchase.
 */
package com.braredex.client.premium.impl;

import androidx.fragment.app.FragmentActivity;

public interface PremiumInterface {
    boolean isPremiumActive();
    String getPriceInfo();
    String getAppSubscriptionLink();
    void connect();
    void configure(FragmentActivity activity, GCallback gCallback);
    boolean launchPurchaseFlow();
}
