/*
 * Premium kinds are stored by constant name; deserialize returns the matching constant, but any
 * unmatched or null string falls back to premium_manual rather than none.
 */
package com.braredex.client.connector.info;

public enum PremiumType {
    none,
    premium_google,
    premium_eetplus,
    premium_bank,
    premium_manual;

    public String serialize()
    {
        return name();
    }
    public static PremiumType deserialize(String aPremiumTypeString)
    {
        for (PremiumType aPremiumType : values())
        {
            if (aPremiumType.serialize().equals(aPremiumTypeString))
                return aPremiumType;
        }
        return premium_manual;
    }
}
