/*
 * Callback pair passed to configure: a boolean progress signal and a refresh request.
 */
package com.braredex.client.premium.impl;

public interface GCallback {
    void onProgress(boolean state);
    void refresh();
}
