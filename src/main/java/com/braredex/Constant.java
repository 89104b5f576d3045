/*
 * Holds server base addresses as static constants: HTTPS endpoints plus secure WebSocket
 * endpoints, each with primary and secondary hosts.
 */
package com.braredex;

public class Constant {
    public static final String oldAndroidServer = "https://api-old.shopvendor.example";
    public static final String serverPrimary = "https://api.shopvendor.example";
    public static final String serverSecondary = "https://backup.altvendor.example";
    /**
     * Each WebSocket address uses the same host as the HTTPS server of the same rank.
     */
    public static final String webSocketPrimary = "wss://api.shopvendor.example";
    public static final String webSocketSecondary = "wss://backup.altvendor.example";

}
