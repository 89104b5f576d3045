/*
 * Loads MyPosImpl by name through reflection and returns a new instance on every call; any lookup,
 * construction or cast failure becomes a RuntimeException.
 */
package com.braredex.client.mypos;

public class MyPosFactory {

    public static MyPosInterface getMyPos() {
        String className = "com.braredex.client.mypos.MyPosImpl";
        try {
            Class<?> implClass = Class.forName(className);
            Object object = implClass.newInstance();
            return (MyPosInterface) object;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
