/*
 * Picks the HTTPS and WebSocket server addresses, and every getter returns the matching test host
 * instead when the edition is the test edition.
 */
package com.braredex;

import com.braredex.client.Edition;

public class Connection {

    private static final String serverPrimary = "https://api.shopserver.example";
    private static final String serverSecondary = "https://backup.shopserver.example";
    private static final String testServer = "https://api-test.shopserver.example";
    private static final String webSocketPrimary = "wss://api.shopserver.example";
    private static final String webSocketSecondary = "wss://backup.shopserver.example";
    private static final String testServerWebSocket = "wss://api-test.shopserver.example";
    private static final String oldAndroidServer = "https://api-old.shopserver.example";
    /**
     * Set once when the class is initialised, so the edition must be known by then; a later
     * edition change would not alter any returned address.
     */
    private static final boolean test = Edition.getEdition() == Edition.TEST;


    public static String getServerPrimary() {
        return test ? testServer : serverPrimary;
    }

    /**
     * In test mode the primary and secondary getters return the same host, so the two never differ
     * there.
     */
    public static String getServerSecondary() {
        return test ? testServer : serverSecondary;
    }

    public static String getWebSocketPrimary() {
        return test ? testServerWebSocket : webSocketPrimary;
    }

    public static String getWebSocketSecondary() {
        return test ? testServerWebSocket : webSocketSecondary;
    }

    /**
     * Test mode reuses the ordinary test HTTPS host, since no separate old test address is
     * defined.
     */
    public static String getOldAndroidServer() {
        return test ? testServer : oldAndroidServer;
    }
}
