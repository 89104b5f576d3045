/*
 * Lists the outcomes a transaction-status query can report, as mapped by NexoConnector.
 */
package com.braredex.client.sunmi.nexo;

public enum NexoTransactionStatus {
  SUCCESS,
  FAILURE,
  IN_PROGRESS,
  NOT_FOUND,
  ERROR
}
