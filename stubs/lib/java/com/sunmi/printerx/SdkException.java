// Stands for SdkException of the SUNMI printer SDK com.sunmi.printerx, which no registry serves.
package com.sunmi.printerx;

public class SdkException extends Exception {
    public SdkException(String message) {
        super(message);
    }
}
