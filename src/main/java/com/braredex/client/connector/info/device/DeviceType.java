/*
 * Device kinds matched against their API text.
 */
package com.braredex.client.connector.info.device;

public enum DeviceType
{
  physical("physical"),
  virtual("virtual");

  private String dbValue;

  private DeviceType(String dbValue)
  {
    this.dbValue = dbValue;
  }

  public static DeviceType fromApi(String api)
  {
    for (DeviceType type : DeviceType.values())
    {
      if (type.dbValue.equals(api))
        return type;
    }
    // Unknown text and null both yield null rather than an exception.
    return null;
  }
}
