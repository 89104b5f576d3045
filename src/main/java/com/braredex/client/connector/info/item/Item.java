/*
 * Holds one item and converts it to and from JSON, together with its modifiers, loyalty settings,
 * barcodes and secondary categories. Optional fields are left out of the JSON when null. For
 * missing keys, deserialize sets no tax, price, sku or category, empty lists, stock type simple
 * and on sale. The item belongs to one main category plus any secondary ones, and isInCategory
 * checks both when filtering by category. getFindText builds the string that text search matches
 * against.
 */
package com.braredex.client.connector.info.item;

import com.braredex.client.connector.JsonUtil;
import com.braredex.client.connector.info.LoyaltySettings;
import com.braredex.client.connector.info.Selectable;
import com.braredex.client.connector.info.category.CategoryId;
import com.braredex.client.connector.info.tax.TaxId;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Item implements Serializable, Selectable
{
  private static final String ITEM_ID = "itemId";
  private static final String M_CODE = "mcode";
  private static final String TEXT = "text";
  private static final String PRICE = "price";
  private static final String TAX_ID = "taxId";
  private static final String CATEGORY_ID = "categoryId";
  private static final String M_COLOR = "mcolor";
  private static final String SKU = "sku";
  private static final String MODIFIERS = "modifiers";
  private static final String LOYALTY_SETTINGS = "loyaltySettings";
  private static final String LOYALTY_GAIN_POINTS = "gainPoints";
  private static final String LOYALTY_USE_POINTS = "usePoints";
  private static final String LOYALTY_DISCOUNT = "discount";
  private static final String BARCODES = "barcodes";
  private static final String NOTE = "note";
  private static final String STOCK_TYPE = "stockType";
  private static final String ON_SALE = "onSale";
  private static final String SECONDARY_CATEGORIES = "secondaryCategories";

  private final ItemId itemId;
  private final int mCode;
  private final String text;
  private final TaxId taxId;
  private final BigDecimal price;
  private final int mColor;
  private final String sku;
  private final CategoryId categoryId;
  /**
   * Empty rather than null after deserialize, even when the JSON has no modifiers.
   */
  private final List<Modifier> modifiers;
  private final LoyaltySettings loyaltySettings;
  private final List<String> barcodes;
  private final String note;
  private final StockType stockType;
  private final boolean onSale;
  /**
   * Extra categories beyond categoryId, which isInCategory also matches.
   */
  private final List<CategoryId> secondaryCategories;

  /**
   * The lists are stored as passed in, so later changes to them show through the getters.
   */
  public Item(ItemId itemId, int mCode, String text, TaxId taxId, BigDecimal price, int mColor, String sku, CategoryId categoryId,
              List<Modifier> modifiers, LoyaltySettings loyaltySettings, List<String> barcodes, String note , StockType stockType, boolean onSale, List<CategoryId> secondaryCategories)
  {
    this.itemId = itemId;
    this.mCode = mCode;
    this.text = text;
    this.taxId = taxId;
    this.price = price;
    this.mColor = mColor;
    this.sku = sku;
    this.categoryId = categoryId;
    this.modifiers = modifiers;
    this.loyaltySettings = loyaltySettings;
    this.barcodes = barcodes;
    this.note = note;
    this.stockType = stockType;
    this.onSale = onSale;
    this.secondaryCategories = secondaryCategories;
  }

  public JSONObject serialize() throws JSONException
  {
    JSONObject o = new JSONObject();
    // itemId must be set, while tax, price, sku and category are each written only when non-null.
    o.put(ITEM_ID, itemId.getId().toString());
    o.put(M_CODE, mCode);
    o.put(TEXT, text);
    if (taxId != null)
      o.put(TAX_ID, taxId.getId().toString());
    // Price goes out as text, so 3.50 stays "3.50" and keeps its scale in the JSON.
    if (price != null)
      o.put(PRICE, price.toString());
    o.put(M_COLOR, mColor);
    if (sku != null)
      o.put(SKU, sku);
    if (categoryId != null)
      o.put(CATEGORY_ID, categoryId.getId().toString());
    // An empty modifier list still produces an empty array, but a null list leaves the key out.
    JSONArray m = new JSONArray();
    if (modifiers != null)
    {
      for (int i = 0; i < modifiers.size(); i++)
        m.put(modifiers.get(i).serialize());
      o.put(MODIFIERS, m);
    }
    // Each loyalty value is written only when present, so settings whose values are all null
    // become an empty object.
    if (loyaltySettings != null)
    {
      JSONObject loyaltyJson = new JSONObject();
      if (loyaltySettings.getPointsGain() != null)
        loyaltyJson.put(LOYALTY_GAIN_POINTS, loyaltySettings.getPointsGain());
      if (loyaltySettings.getPointsUse() != null)
        loyaltyJson.put(LOYALTY_USE_POINTS, loyaltySettings.getPointsUse());
      if (loyaltySettings.getDiscount() != null)
        loyaltyJson.put(LOYALTY_DISCOUNT, loyaltySettings.getDiscount());
      o.put(LOYALTY_SETTINGS, loyaltyJson);
    }
    JSONArray b = new JSONArray();
    // Barcodes follow the same rule: an empty list gives an empty array, and null omits the key.
    if (barcodes != null)
    {
      for (String barcode : barcodes)
        b.put(barcode);
      o.put(BARCODES, b);
    }
    if (note != null)
    {
      o.put(NOTE, note);
    }
    o.put(ON_SALE, onSale);

    // stockType must be non-null here, unlike the optional fields above.
    o.put(STOCK_TYPE, stockType.serialize());
    
    JSONArray c = new JSONArray();
    if (secondaryCategories != null)
    {
      for (CategoryId categoryId : secondaryCategories)
        c.put(categoryId.toString());
      o.put(SECONDARY_CATEGORIES, c);
    }
    return o;
  }

  public static Item deserialize(JSONObject json) throws JSONException
  {
    // itemId, mcode, text and mcolor are required; the other keys are optional.
    ItemId itemId = ItemId.fromString(json.getString(ITEM_ID));
    int mCode = json.getInt(M_CODE);
    String text = json.getString(TEXT);
    TaxId taxId;
    if (json.has(TAX_ID) && !json.isNull(TAX_ID))
      taxId = TaxId.fromString(json.getString(TAX_ID));
    else
      taxId = null;
    BigDecimal price;
    // The price goes through a double, so "3.50" comes back as 3.5 and loses its trailing zero.
    if (json.has(PRICE) && !json.isNull(PRICE))
      price = new BigDecimal(Double.toString(json.getDouble(PRICE)));
    else
      price = null;
    int mColor = json.getInt(M_COLOR);
    String sku;
    if (json.has(SKU) && !json.isNull(SKU))
      sku = json.getString(SKU);
    else
      sku = null;
    CategoryId categoryId;
    if (json.has(CATEGORY_ID) && !json.isNull(CATEGORY_ID))
      categoryId = CategoryId.fromString(json.getString(CATEGORY_ID));
    else
      categoryId = null;
    // Missing or null lists become empty lists, so after deserialize callers never get null for
    // modifiers, barcodes or secondaryCategories.
    List<Modifier> modifiers = new ArrayList<>();
    if (json.has(MODIFIERS) && !json.isNull(MODIFIERS))
    {
      JSONArray m = json.getJSONArray(MODIFIERS);
      for (int i = 0; i < m.length(); i++)
        modifiers.add(Modifier.deserialize(m.getJSONObject(i)));
    }
    LoyaltySettings loyaltySettings;
    // Loyalty settings exist only when the key is present, and each of their three values is read
    // through JsonUtil.getBDIfExists.
    if (json.has(LOYALTY_SETTINGS))
    {
      JSONObject loyaltyJson = json.getJSONObject(LOYALTY_SETTINGS);

      BigDecimal pointsGain = JsonUtil.getBDIfExists(loyaltyJson, LOYALTY_GAIN_POINTS);
      BigDecimal pointsUse = JsonUtil.getBDIfExists(loyaltyJson, LOYALTY_USE_POINTS);
      BigDecimal discount = JsonUtil.getBDIfExists(loyaltyJson, LOYALTY_DISCOUNT);

      loyaltySettings = new LoyaltySettings(pointsGain, pointsUse, discount);
    }
    else
      loyaltySettings = null;
    List<String> barcodes = new ArrayList<>();
    if (json.has(BARCODES) && !json.isNull(BARCODES))
    {
      JSONArray b = json.getJSONArray(BARCODES);
      for (int i = 0; i < b.length(); i++)
        barcodes.add(b.getString(i));
    }
    String note;
    if (json.has(NOTE) && !json.isNull(NOTE))
    {
      note = json.getString(NOTE);
    }
    else
      note = null;

    // Items without a stock type count as simple, and an unknown value also becomes simple.
    StockType stockType = StockType.simple;
    if (json.has(STOCK_TYPE) && !json.isNull(STOCK_TYPE))
      stockType = StockType.deserialize(json.getString(STOCK_TYPE));

    // Items are on sale unless the JSON says false.
    boolean onSale;
    if (json.has(ON_SALE) && !json.isNull(ON_SALE))
      onSale = json.getBoolean(ON_SALE);
    else
      onSale = true;
    
    List<CategoryId> secondaryCategories = new ArrayList<>();
    if (json.has(SECONDARY_CATEGORIES) && !json.isNull(SECONDARY_CATEGORIES))
    {
      JSONArray c = json.getJSONArray(SECONDARY_CATEGORIES);
      for (int i = 0; i < c.length(); i++)
        secondaryCategories.add(CategoryId.fromString(c.getString(i)));
    }

    return new Item(itemId, mCode, text, taxId, price, mColor, sku, categoryId, modifiers,
            loyaltySettings, barcodes, note, stockType, onSale, secondaryCategories);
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

  public TaxId getTaxId()
  {
    return taxId;
  }

  public BigDecimal getPrice()
  {
    return price;
  }

  /**
   * Returns mcolor as the colour shared with categories through Selectable.
   */
  public int getColor()
  {
    return mColor;
  }

  @Override
  public boolean isInCategory(CategoryId categoryId)
  {
    // A null argument asks for uncategorised items: only items with no main category match,
    // whatever their secondary categories.
    if (categoryId == null)
      return this.categoryId == null;
    // Otherwise the main category is checked first, then the secondary list.
    if (categoryId.equals(this.categoryId))
      return true;
    return secondaryCategories.contains(categoryId);
  }

  public String getSku()
  {
    return sku;
  }

  /**
   * Returns the main category only; secondary categories are not included.
   */
  public CategoryId getParentCategoryId()
  {
    return categoryId;
  }

  public String getFindText()
  {
    // Joins the text, the code after an M and the sku, so Tea, 7 and T-1 give "Tea M7 T-1".
    return getText() + " M" + getmCode() + " " + getSku();
  }

  public List<Modifier> getModifiers()
  {
    return modifiers;
  }

  public LoyaltySettings getLoyaltySettings()
  {
    return loyaltySettings;
  }

  public List<String> getBarcodes()
  {
    return barcodes;
  }

  public String getNote()
  {
    return note;
  }

  public StockType getStockType()
  {
    return stockType;
  }

  public boolean isOnSale()
  {
    return onSale;
  }

  public List<CategoryId> getSecondaryCategories()
  {
    return secondaryCategories;
  }
}
