/*
 * Picks the endpoint set by edition. TEST and SHADOW load their implementation class by name
 * through reflection. Every other edition gets ConnectionImpl.
 */
package com.braredex.client.conn;

import com.braredex.client.Edition;

public class ConnectionFactory {

    public static ConnectionInterface getConnection() {
        try {
            if (Edition.getEdition() == Edition.TEST) {
                return (ConnectionInterface) Class.forName("com.braredex.client.conn.TestConnectionImpl").newInstance();
            } else if (Edition.getEdition() == Edition.SHADOW) {
                return (ConnectionInterface) Class.forName("com.braredex.client.conn.ShConnectionImpl").newInstance();
            }
        } catch (Exception e) {
            // Any reflection failure, such as the class not being found or not being instantiable,
            // is rethrown as an unchecked RuntimeException.
            throw new RuntimeException(e);
        }

        return new ConnectionImpl();
    }
}
