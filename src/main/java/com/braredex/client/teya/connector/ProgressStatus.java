/*
 * Card-reader progress states reported in payment updates, each tied to an Android string resource
 * used for display. fromApi maps the API's text to a constant without regard to case, and toApi
 * returns the constant's name.
 */
package com.braredex.client.teya.connector;

import android.content.Context;

import java.util.Locale;

import com.braredex.client.R;

public enum ProgressStatus {
    SENT_TO_PAYMENT_APP(R.string.teya_progress_sent_to_payment_app),
    RECEIVED(R.string.teya_progress_received),
    WAITING_FOR_CARD_ENTRY(R.string.teya_progress_waiting_for_card_entry),
    INSERT_CARD(R.string.teya_progress_insert_card),
    CARD_PRESENTED(R.string.teya_progress_card_presented),
    PIN_ENTRY(R.string.teya_progress_pin_entry),
    TIP_SELECTION(R.string.teya_progress_tip_selection),
    APP_SELECTION(R.string.teya_progress_app_selection),
    DCC_SELECTION(R.string.teya_progress_dcc_selection),
    REMOVE_CARD(R.string.teya_progress_remove_card),
    UNKNOWN(R.string.teya_progress_unknown);

    private final int descriptionResId;

    ProgressStatus(int descriptionResId) {
        this.descriptionResId = descriptionResId;
    }

    /**
     * The string is resolved through the given context on every call, so the text follows that
     * context's current locale.
     */
    public String getDescription(Context context) {
        return context.getString(descriptionResId);
    }

    /**
     * Uppercasing with Locale.ROOT keeps the result independent of the device language. Null or
     * unrecognised text gives UNKNOWN, so "pin_entry" becomes PIN_ENTRY and "foo" becomes UNKNOWN.
     */
    public static ProgressStatus fromApi(String value) {
        try {
            return ProgressStatus.valueOf(value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException | NullPointerException e) {
            return UNKNOWN;
        }
    }

    public String toApi() {
        return name();
    }
}
