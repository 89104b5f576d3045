/*
 * Immutable holder for the reply to the OAuth device authorization request built by
 * TeyaConnector.requestDeviceCode. It carries the code and URLs to show the user, the device code
 * to pass to pollForToken, and the two timing values.
 */
package com.braredex.client.teya.connector;

public class DeviceCodeResponse {
    private final String userCode;
    private final String verificationUrl;
    private final String verificationUrlComplete;
    private final String deviceCode;
    /**
     * Null when the reply has no qr_code entry.
     */
    private final String qrCode;
    /**
     * In OAuth device-flow terms, interval is the number of seconds to wait between token polls
     * and expiresIn is the number of seconds until the codes lapse.
     */
    private final int interval;
    private final int expiresIn;

    public DeviceCodeResponse(String userCode, String verificationUrl, String verificationUrlComplete,
                               String deviceCode, String qrCode, int interval, int expiresIn) {
        this.userCode = userCode;
        this.verificationUrl = verificationUrl;
        this.verificationUrlComplete = verificationUrlComplete;
        this.deviceCode = deviceCode;
        this.qrCode = qrCode;
        this.interval = interval;
        this.expiresIn = expiresIn;
    }

    public String getUserCode() { return userCode; }
    public String getVerificationUrl() { return verificationUrl; }
    public String getVerificationUrlComplete() { return verificationUrlComplete; }
    public String getDeviceCode() { return deviceCode; }
    public String getQrCode() { return qrCode; }
    public int getInterval() { return interval; }
    public int getExpiresIn() { return expiresIn; }
}
