/*
 * Contract for an endpoint set: three server base URLs, three websocket URLs, an old Android
 * server and an office address.
 */
package com.braredex.client.conn;

public interface ConnectionInterface {

    String getServerPrimary();

    String getServerSecondary();

    String getServerTertiary();

    String getWebSocketPrimary();

    String getWebSocketSecondary();

    String getWebSocketTertiary();

    String getOldAndroidServer();

    String getOffice();
}
