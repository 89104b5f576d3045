/*
 * Describes a device with its mode, display name and type, read from JSON; its identity is the
 * device id alone.
 */
package com.braredex.client.connector.info.device;

import com.braredex.client.settings.user.DeviceId;
import com.braredex.client.websocket.DeviceMode;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Device
{
  private final DeviceId deviceId;
  private final DeviceMode deviceMode;
  private final String name;
  private final DeviceType type;

  public Device(DeviceId deviceId, DeviceMode deviceMode, String name, DeviceType type)
  {
    this.deviceId = deviceId;
    this.deviceMode = deviceMode;
    this.name = name;
    this.type = type;
  }

  public static Device deserialize(JSONObject json) throws JSONException
  {
    DeviceId deviceId = DeviceId.fromString(json.getString("deviceId"));
    DeviceMode deviceMode = DeviceMode.fromApi(json.getString("deviceMode"));
    String name = json.getString("name");
    // An unrecognised type string makes DeviceType.fromApi return null, so type may be null.
    DeviceType type = DeviceType.fromApi(json.getString("type"));
    return new Device(deviceId, deviceMode, name, type);
  }

  public DeviceId getDeviceId()
  {
    return deviceId;
  }

  public DeviceMode getDeviceMode()
  {
    return deviceMode;
  }

  public String getName()
  {
    return name;
  }

  public DeviceType getType()
  {
    return type;
  }

  /**
   * Equality uses the device id only, so two copies with the same id but a different name, mode or
   * type are equal.
   */
  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    Device device = (Device) o;
    return deviceId.equals(device.deviceId);
  }

  /**
   * Hashes the id alone to stay consistent with equals.
   */
  @Override
  public int hashCode()
  {
    return Objects.hash(deviceId);
  }

  /**
   * Returns only the name, so a device shows its display name wherever it is turned into text.
   */
  @Override
  public String toString()
  {
    return name;
  }
}
