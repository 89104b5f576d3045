/*
 * Order states written and read by enum name.
 */
package com.braredex.client.connector.info;

public enum RemoteOrderState
{
  open,
  closed,
  scheduled;

  public String serialize()
  {
    return name();
  }

  public static RemoteOrderState deserialize(String s)
  {
    for (RemoteOrderState state : RemoteOrderState.values())
    {
      if (state.serialize().equals(s))
        return state;
    }
    // Any unmatched text, including null, falls back to open.
    return open;
  }
}
