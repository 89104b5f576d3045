/*
 * Holds one product category and converts it to and from JSON; the parent link, cash register
 * visibility and sort position are optional on input. Parent links form a tree in which a null
 * parent marks a top-level category, and isInCategory relies on this when asked for the root.
 * isAllowCategory combines the visibility mode with the current local time to decide whether the
 * category is offered now.
 */
package com.braredex.client.connector.info.category;

import com.braredex.client.connector.info.Selectable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.LocalTime;

public class Category implements Selectable, Serializable
{
  private static final String CATEGORY_ID = "categoryId";
  private static final String PARENT_CATEGORY_ID = "parentCategoryId";
  private static final String NAME = "name";
  private static final String COLOR = "color";
  private static final String CASH_REGISTER_VISIBILITY = "cashRegisterVisibility";
  private static final String ORDER_NUM = "orderNum";

  private final CategoryId categoryId;
  /**
   * Null for a top-level category.
   */
  private final CategoryId parentCategoryId;
  private final String name;
  private final int color;
  private final CategoryVisibility cashRegisterVisibility;
  /**
   * Sort position, which is 0 when the JSON has none.
   */
  private final int orderNum;

  public Category(CategoryId categoryId, CategoryId parentCategoryId, String name, int color, CategoryVisibility cashRegisterVisibility, int orderNum)
  {
    this.categoryId = categoryId;
    this.parentCategoryId = parentCategoryId;
    this.name = name;
    this.color = color;
    this.cashRegisterVisibility = cashRegisterVisibility;
    this.orderNum = orderNum;
  }

  /**
   * Needs non-null categoryId and cashRegisterVisibility; for a top-level category the parent key
   * is left out rather than written as null.
   */
  public JSONObject serialize() throws JSONException
  {
    JSONObject o = new JSONObject();
    o.put(CATEGORY_ID, categoryId.getId().toString());
    if (parentCategoryId != null)
      o.put(PARENT_CATEGORY_ID, parentCategoryId.getId().toString());
    o.put(NAME, name);
    o.put(COLOR, color);
    o.put(CASH_REGISTER_VISIBILITY, cashRegisterVisibility.serialize());
    o.put(ORDER_NUM, orderNum);
    return o;
  }

  public static Category deserialize(JSONObject json) throws JSONException
  {
    CategoryId categoryId = CategoryId.fromString(json.getString(CATEGORY_ID));
    CategoryId parentCategoryId;
    if (json.has(PARENT_CATEGORY_ID) && !json.isNull(PARENT_CATEGORY_ID))
      parentCategoryId = CategoryId.fromString(json.getString(PARENT_CATEGORY_ID));
    else
      parentCategoryId = null;
    String name = json.getString(NAME);
    int color = json.getInt(COLOR);
    CategoryVisibility visibility;
    // Without a stored visibility the category is visible all day, 00:00 to 23:59; an unknown mode
    // string reads as visible.
    if (json.has(CASH_REGISTER_VISIBILITY) && !json.isNull(CASH_REGISTER_VISIBILITY))
      visibility = CategoryVisibility.deserialize(json.getJSONObject(CASH_REGISTER_VISIBILITY));
    else
      visibility = new CategoryVisibility(CategoryVisibilityEnum.visible, LocalTime.of(0, 0), LocalTime.of(23, 59));
    int orderNum;
    if (json.has(ORDER_NUM) && !json.isNull(ORDER_NUM))
      orderNum = json.getInt(ORDER_NUM);
    else
      orderNum = 0;
    return new Category(categoryId, parentCategoryId, name, color, visibility, orderNum);
  }

  public CategoryId getCategoryId()
  {
    return categoryId;
  }

  public String getName()
  {
    return name;
  }

  public CategoryVisibility getCashRegisterVisibility()
  {
    return cashRegisterVisibility;
  }

  public int getOrderNum()
  {
    return orderNum;
  }

  public int getColor()
  {
    return color;
  }

  @Override
  public boolean isInCategory(CategoryId categoryId)
  {
    // A null argument asks for top-level entries, so only categories without a parent match.
    if (categoryId == null)
      return parentCategoryId == null;
    else
      return categoryId.equals(parentCategoryId);
  }

  public CategoryId getParentCategoryId()
  {
    return parentCategoryId;
  }

  @Override
  public String getFindText()
  {
    return getName();
  }

  public boolean isAllowCategory()
  {
    // Both bounds are exclusive: with from 09:00 and to 17:00, the time 12:00 passes, but exactly
    // 09:00 or 17:00 does not.
    if (getCashRegisterVisibility().getVisibility() == CategoryVisibilityEnum.scheduled)
    {
      LocalTime now = LocalTime.now();
      return now.isAfter(getCashRegisterVisibility().getFrom()) && now.isBefore(getCashRegisterVisibility().getTo());
    }
    // Outside scheduled mode only visible allows the category, and invisible always hides it.
    return (getCashRegisterVisibility().getVisibility() == CategoryVisibilityEnum.visible);
  }
}
