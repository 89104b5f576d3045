/*
 * Holds the immutable outcome of a payment call. In NexoConnector, jsonData is the PaymentResponse
 * JSON only when a reply was parsed, otherwise null, and internalErrorMessage is empty unless
 * sending or parsing failed.
 */
package com.braredex.client.sunmi.nexo;

public class NexoResult {

  private final boolean success;
  private final String jsonData;
  private final String additionalResponse;
  private final String internalErrorMessage;

  public NexoResult(boolean success, String jsonData, String additionalResponse, String internalErrorMessage) {
    this.success = success;
    this.jsonData = jsonData;
    this.additionalResponse = additionalResponse;
    this.internalErrorMessage = internalErrorMessage;
  }

  public boolean isSuccess() {
    return success;
  }

  public String getJsonData() {
    return jsonData;
  }

  public String getAdditionalResponse() {
    return additionalResponse;
  }

  public String getInternalErrorMessage() {
    return internalErrorMessage;
  }
}
