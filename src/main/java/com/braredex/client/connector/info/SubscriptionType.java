/*
 * Subscription tiers stored by enum name.
 */
package com.braredex.client.connector.info;

public enum SubscriptionType
{
  premium,
  business;

  public String serialize()
  {
    return name();
  }

  public static SubscriptionType deserialize(String s)
  {
    for (SubscriptionType state : SubscriptionType.values())
    {
      if (state.serialize().equals(s))
        return state;
    }
    // Any unmatched text, null included, is read as premium.
    return premium;
  }
}
