/*
 * Holds one modifier that an item lists, with its own optional price and tax. It converts to and
 * from JSON using the same keys as Item for the fields they share.
 */
package com.braredex.client.connector.info.item;

import com.braredex.client.connector.info.tax.TaxId;

import java.io.Serializable;
import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class Modifier implements Serializable
{
  private static final String ITEM_ID = "itemId";
  private static final String M_CODE = "mcode";
  private static final String TEXT = "text";
  private static final String M_COLOR = "mcolor";
  private static final String PRICE = "price";
  private static final String TAX_ID = "taxId";

  private final ItemId itemId;
  private final int mCode;
  private final String text;
  private final int mColor;
  /**
   * Null when the modifier carries no price.
   */
  private final BigDecimal price;
  private final TaxId taxId;

  public Modifier(ItemId itemId, int mCode, String text, int mColor, BigDecimal price, TaxId taxId)
  {
    this.itemId = itemId;
    this.mCode = mCode;
    this.text = text;
    this.mColor = mColor;
    this.price = price;
    this.taxId = taxId;
  }

  /**
   * itemId must be set; price and tax are written only when non-null, and price goes out as text
   * so its scale survives.
   */
  public JSONObject serialize() throws JSONException
  {
    JSONObject o = new JSONObject();
    o.put(ITEM_ID, itemId.getId().toString());
    o.put(M_CODE, mCode);
    o.put(TEXT, text);
    o.put(M_COLOR, mColor);
    if (price != null)
      o.put(PRICE, price.toString());
    if (taxId != null)
      o.put(TAX_ID, taxId.getId().toString());
    return o;
  }

  /**
   * itemId, mcode, text and mcolor are required. The price is rebuilt from its text form, so "3.50"
   * comes back as 3.50.
   */
  public static Modifier deserialize(JSONObject json) throws JSONException
  {
    ItemId itemId = ItemId.fromString(json.getString(ITEM_ID));
    int mCode = json.getInt(M_CODE);
    String text = json.getString(TEXT);
    int mColor = json.getInt(M_COLOR);
    BigDecimal price;
    // Unlike Item, the raw value is not turned into a double first, so a JSON number 2 becomes
    // BigDecimal 2 with scale 0.
    if (json.has(PRICE) && !json.isNull(PRICE))
      price = new BigDecimal(json.get(PRICE).toString());
    else
      price = null;
    TaxId taxId;
    // A missing or null taxId leaves the modifier without a tax.
    if (json.has(TAX_ID) && !json.isNull(TAX_ID))
      taxId = TaxId.fromString(json.getString(TAX_ID));
    else
      taxId = null;
    return new Modifier(itemId, mCode, text, mColor, price, taxId);
  }

  public ItemId getItemId()
  {
    return itemId;
  }

  public int getmCode()
  {
    return mCode;
  }

  public String getText()
  {
    return text;
  }

  public int getmColor()
  {
    return mColor;
  }

  public BigDecimal getPrice()
  {
    return price;
  }

  public TaxId getTaxId()
  {
    return taxId;
  }
}
