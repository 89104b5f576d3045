/*
 * Loads the SDK implementation class by name via reflection and returns a new instance on each
 * call, wrapping any failure in RuntimeException.
 */
package com.braredex.client.sumupsdk;

public class SumUpSdkFactory {

    public static SumUpSdkInterface getInstance() {

        try {
            Class<?> cls = Class.forName("com.braredex.client.sumupsdk.impl.SumUpSdk");
            return (SumUpSdkInterface) cls.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
