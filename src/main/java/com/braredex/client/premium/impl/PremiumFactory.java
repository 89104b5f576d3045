/*
 * Picks the premium implementation. Only the STANDARD edition tries to load and instantiate a
 * class by name through reflection; any failure there, and every other edition, gives a new
 * DummyPremium.
 */
package com.braredex.client.premium.impl;

import com.braredex.client.Edition;

public class PremiumFactory {

    public static PremiumInterface getInterface() {
        if (Edition.getEdition() == Edition.STANDARD) {
            try {
                return (PremiumInterface)Class.forName("com.braredex.client.premium.gimpl.PremiumGoogle").newInstance();
            } catch (Exception e) {
                return new DummyPremium();
            }
        } else {
            return new DummyPremium();
        }
    }

}
