/*
 * Read-only stock record for one item, built from a JSON object; the quantity stays as text, so no
 * numeric rounding happens here.
 */
package com.braredex.client.connector.info;

import com.braredex.client.connector.info.item.ItemId;

import org.json.JSONException;
import org.json.JSONObject;

public class StockStatus
{
  private ItemId itemId;
  private String sku;
  /**
   * Kept exactly as received, so any parsing into a number is left to the caller.
   */
  private String quantity;
  private String unit;
  private boolean lowQuantity;

  public StockStatus(ItemId itemId, String sku, String quantity, String unit, boolean lowQuantity)
  {
    this.itemId = itemId;
    this.sku = sku;
    this.quantity = quantity;
    this.unit = unit;
    this.lowQuantity = lowQuantity;
  }

  /**
   * All five keys are required: org.json's getString and getBoolean throw JSONException when a key
   * is missing, so a partial record yields no object.
   */
  public static StockStatus deserialize(JSONObject json) throws JSONException
  {
    ItemId itemId = ItemId.fromString(json.getString("itemId"));
    String sku = json.getString("sku");
    String quantity = json.getString("quantity");
    String unit = json.getString("unit");
    boolean lowQuantity = json.getBoolean("lowQuantity");
    return new StockStatus(itemId, sku, quantity, unit, lowQuantity);
  }

  public ItemId getItemId()
  {
    return itemId;
  }

  public String getSku()
  {
    return sku;
  }

  public String getQuantity()
  {
    return quantity;
  }

  public boolean isLowQuantity()
  {
    return lowQuantity;
  }

  public String getUnit()
  {
    return unit;
  }
}
