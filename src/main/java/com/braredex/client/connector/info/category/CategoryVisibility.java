/*
 * Holds a category's visibility mode and its from and to times, and converts them to JSON with
 * each time written as an hour and minute object.
 */
package com.braredex.client.connector.info.category;

import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.LocalTime;

public class CategoryVisibility
{
  private final CategoryVisibilityEnum visibility;
  private final LocalTime from;
  private final LocalTime to;

  public CategoryVisibility(CategoryVisibilityEnum visibility, LocalTime from, LocalTime to)
  {
    this.visibility = visibility;
    this.from = from;
    this.to = to;
  }

  public JSONObject serialize() throws JSONException
  {
    JSONObject object = new JSONObject();
    object.put("visibility", visibility.toApiValue());
    // Only hour and minute are kept, so 09:30:45 is written as hour 9, minute 30, and the seconds
    // are lost.
    object.put("from", serializeTime(from));
    object.put("to", serializeTime(to));
    return object;
  }

  public static CategoryVisibility deserialize(JSONObject json) throws JSONException
  {
    // An unknown mode string reads as visible, while the from and to objects are both required.
    CategoryVisibilityEnum visibility = CategoryVisibilityEnum.fromApiValue(json.getString("visibility"));
    LocalTime from = deserializeTime(json.getJSONObject("from"));
    LocalTime to = deserializeTime(json.getJSONObject("to"));
    return new CategoryVisibility(visibility, from, to);
  }

  private static LocalTime deserializeTime(JSONObject json) throws JSONException
  {
    // LocalTime.of throws DateTimeException for an hour outside 0 to 23 or a minute outside 0 to
    // 59.
    return LocalTime.of(json.getInt("hour"), json.getInt("minute"));
  }

  private static JSONObject serializeTime(LocalTime time) throws JSONException
  {
    JSONObject object = new JSONObject();
    object.put("hour", time.getHour());
    object.put("minute", time.getMinute());
    return object;
  }

  public CategoryVisibilityEnum getVisibility()
  {
    return visibility;
  }

  public LocalTime getFrom()
  {
    return from;
  }

  public LocalTime getTo()
  {
    return to;
  }
}
