/*
 * Maps payment status strings from the SumUp API and from JSON onto three states, with OTHER for
 * anything unrecognised.
 */
package com.braredex.client.sumup.storage;

public enum SumUpTransactionStatus {
    SUCCESS("success", "success"),
    FAILED ("failed", "failed"),
    OTHER(null, "other");

    String apiValue;
    String jsonValue;

    SumUpTransactionStatus(String apiValue, String jsonValue) {
        this.apiValue = apiValue;
        this.jsonValue = jsonValue;
    }



    /**
     * OTHER has no API value, so it is never matched here and only comes back as the fallback; for
     * example, "pending" or null gives OTHER.
     */
    public static SumUpTransactionStatus fromSumUpApiValue(String apiValue) {
        for (SumUpTransactionStatus status: values()) {
            if (status.apiValue!=null && status.apiValue.equals(apiValue))
                return status;
        }
        return OTHER;
    }

    /**
     * Unlike the API lookup, "other" matches OTHER directly; unknown or null input also gives
     * OTHER.
     */
    public static SumUpTransactionStatus fromJsonnApiValue(String jsonValue) {
        for (SumUpTransactionStatus status: values()) {
            if (status.jsonValue!=null && status.jsonValue.equals(jsonValue))
                return status;
        }
        return OTHER;
    }

    public String toJsonValue() { return  jsonValue; }


}
