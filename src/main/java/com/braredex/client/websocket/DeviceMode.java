/*
 * Lists the device roles the app can run as, each tied to one string that serves as the deviceMode
 * query value, the stored setting and the API value alike.
 */
package com.braredex.client.websocket;

public enum DeviceMode {
    cashRegister("cashRegister"),
    customerDisplay("customerDisplay"),
    ordersDisplay("ordersDisplay"),
    orderReadyScreen("orderReadyScreen"),
    barcodeScanner("barcodeScanner"),
    kiosk("kiosk");

    private String urlValue;

    DeviceMode(String urlValue) {
        this.urlValue = urlValue;
    }

    /**
     * Matches exactly and case-sensitively; any unmatched value, null included, falls back to
     * cashRegister.
     */
    public static DeviceMode fromApi(String apiValue) {
        for (DeviceMode mode : DeviceMode.values()) {
            if (mode.urlValue.equals(apiValue)) {
                return mode;
            }
        }
        return DeviceMode.cashRegister;
    }

    public String getUrlValue() {
        return urlValue;
    }

    public String getSettingValue() {
        return getUrlValue();
    }

    public static DeviceMode fromSettingValue(String settingValue) {
        return fromApi(settingValue);
    }

    public String toApiValue() {
        return urlValue;
    }
}
