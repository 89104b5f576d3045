/*
 * Each call creates a fresh instance through the no-argument constructor of a class named by a
 * string. Any failure, such as a missing class, is rethrown as an unchecked RuntimeException.
 */
package com.braredex.client.teyasdk;

/**
 * Loads the SDK and printer implementations by reflection.
 */
public class TeyaSdkFactory {

    public static TeyaSdkInterface getInstance() {
        try {
            return (TeyaSdkInterface) Class.forName("com.braredex.client.teyasdk.impl.TeyaSdk").newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static TeyaPrinterInterface getPrinterInstance() {
        try {
            return (TeyaPrinterInterface) Class.forName("com.braredex.client.teyasdk.impl.TeyaPrinterImpl").newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
