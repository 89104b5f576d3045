/*
 * Callback that receives the error text of a failed request.
 */
package com.braredex.client.connector;

@FunctionalInterface
public interface ErrorResult {
    void onError(String error);
}
