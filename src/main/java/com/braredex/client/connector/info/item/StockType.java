/*
 * Stock kinds stored by enum name.
 */
package com.braredex.client.connector.info.item;

public enum StockType
{
  simple,
  complex;

  public String serialize()
  {
    return name();
  }

  public static StockType deserialize(String s)
  {
    // Null and unknown names both fall back to simple, so this never throws.
    if (s != null)
      try
      {
        return StockType.valueOf(s);
      } catch (IllegalArgumentException e)
      {
        return simple;
      }
    else
      return simple;
  }

}
