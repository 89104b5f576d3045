/*
 * Callback that receives the number dialog's display text as typed, not parsed.
 */
package com.braredex.client.dialog;

@FunctionalInterface
public interface OnEnterNumber {
    void onEnterNumber(String val);
}
