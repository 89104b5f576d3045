/*
 * Holds the immutable outcome of a status query: one NexoTransactionStatus plus the same text
 * fields as NexoResult. isSuccess and isInProgress each test a single status, so FAILURE,
 * NOT_FOUND and ERROR all make both false; telling these apart needs getStatus. In NexoConnector,
 * jsonData is set only for SUCCESS and FAILURE.
 */
package com.braredex.client.sunmi.nexo;

public class NexoStatusResult {

  private final NexoTransactionStatus status;
  private final String jsonData;
  private final String additionalResponse;
  private final String internalErrorMessage;

  public NexoStatusResult(NexoTransactionStatus status, String jsonData, String additionalResponse, String internalErrorMessage) {
    this.status = status;
    this.jsonData = jsonData;
    this.additionalResponse = additionalResponse;
    this.internalErrorMessage = internalErrorMessage;
  }

  public NexoTransactionStatus getStatus() {
    return status;
  }

  public boolean isSuccess() {
    return status == NexoTransactionStatus.SUCCESS;
  }

  public boolean isInProgress() {
    return status == NexoTransactionStatus.IN_PROGRESS;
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
