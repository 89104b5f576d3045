/*
 * Lists the states of a remote kiosk payment. The storage and API forms are both the constant's
 * exact name, and finished, cancelled and error count as final.
 */
package com.braredex.client.kiosk;

public enum RemoteOrderPaymentState {
    prepare, payRequest, finished, cancelled, error;

    public static RemoteOrderPaymentState fromApiValue(String value){
        return fromDbValue(value);
    }

    public String toDbValue(){
        return name();
    }

    public static RemoteOrderPaymentState fromDbValue(String value){
        return valueOf(value);
    }

    public boolean isFinal(){
        return this==finished || this==cancelled || this==error;
    }

    public String toApiValue() {
        return toDbValue();
    }
}
