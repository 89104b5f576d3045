/*
 * Default endpoint set used by ConnectionFactory outside the TEST and SHADOW editions. It provides
 * three HTTPS servers, three secure websocket hosts, an old Android server and an office address.
 */
package com.braredex.client.conn;

public class ConnectionImpl implements ConnectionInterface {

    @Override
    public String getServerPrimary() {
        return "https://api.pos-vendor.example";
    }
    @Override
    public String getServerSecondary() {
        return "https://int.menu-vendor.example";
    }
    @Override
    public String getServerTertiary() {
        return "https://epos.partner-host.example";
    }
    /**
     * Each websocket getter uses the same host as the server getter of the same rank, with wss in
     * place of https.
     */
    @Override
    public String getWebSocketPrimary() {
        return "wss://api.pos-vendor.example";
    }
    @Override
    public String getWebSocketSecondary() {
        return "wss://int.menu-vendor.example";
    }
    @Override
    public String getWebSocketTertiary() {
        return "wss://epos.partner-host.example";
    }
    @Override
    public String getOldAndroidServer() {
        return "https://api-old.pos-vendor.example";
    }
    @Override
    public String getOffice() {
        return "https://app.pos-vendor.example";
    }
}
