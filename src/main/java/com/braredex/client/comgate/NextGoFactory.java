/*
 * Creates NextGoImpl by class name through reflection; a missing class, a failed instantiation or
 * a type mismatch is rethrown as a RuntimeException.
 */
package com.braredex.client.comgate;

public class NextGoFactory {
    public static NextGoInterface getInstance() {
        try {
            Class<?> instanceClass = Class.forName("com.braredex.client.comgate.NextGoImpl");
            return (NextGoInterface) instanceClass.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
