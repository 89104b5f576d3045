/*
 * Visibility modes with separate database and API conversions, all done by enum name.
 */
package com.braredex.client.connector.info.category;

public enum CategoryVisibilityEnum
{
  visible,
  invisible,
  scheduled;


  public String toDbValue()
  {
    return name();
  }

  public static CategoryVisibilityEnum fromDbValue(String visibility)
  {
    // Unlike fromApiValue, this throws IllegalArgumentException for an unknown name.
    return CategoryVisibilityEnum.valueOf(visibility);
  }

  public String toApiValue()
  {
    return name();
  }

  public static CategoryVisibilityEnum fromApiValue(String visibility)
  {
    try
    {
      return CategoryVisibilityEnum.valueOf(visibility);
    } catch (IllegalArgumentException e)
    {
      // Unknown API values fall back to visible.
      return CategoryVisibilityEnum.visible;
    }
  }
}
