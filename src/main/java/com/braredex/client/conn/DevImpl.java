/*
 * Endpoint set aimed at one host on the local network. It serves HTTP and websocket on one port
 * and the office address on another.
 */
package com.braredex.client.conn;

public class DevImpl implements ConnectionInterface {

    final String IP = "192.168.61.96";

    @Override
    public String getServerPrimary() {
       return "http://"+ IP +":8080";
    }
    /**
     * Secondary and tertiary servers and websockets return null here, so any code that falls back
     * to them must handle null.
     */
    @Override
    public String getServerSecondary() {
        return null;
    }
    @Override
    public String getServerTertiary() {
        return null;
    }
    @Override
    public String getWebSocketPrimary() {
        return "ws://"+ IP +":8080";
    }
    @Override
    public String getWebSocketSecondary() {
        return null;
    }
    @Override
    public String getWebSocketTertiary() {
        return null;
    }
    /**
     * No separate old server here; the primary address is reused.
     */
    @Override
    public String getOldAndroidServer() {
        return getServerPrimary();
    }
    @Override
    public String getOffice() {
        return "https://"+ IP +":8081";
    }
}
