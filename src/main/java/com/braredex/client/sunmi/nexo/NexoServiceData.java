/*
 * Carries the immutable inputs of one payment. NexoConnector reads it both to build the payment
 * request and to query that payment's status, so the status query must use the same transaction id
 * as the payment. Being Serializable, an instance can be written with Java serialization only if
 * each field's value is serializable too.
 */
package com.braredex.client.sunmi.nexo;

import com.braredex.client.sumup.storage.TransactionId;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Currency;

import org.threeten.bp.LocalDateTime;

public class NexoServiceData implements Serializable {

  private final String cashRegister;
  private final TransactionId transactionId;
  private final String receiptNumber;
  private final LocalDateTime dateTime;
  private final BigDecimal amount;
  private final Currency currency;

  public NexoServiceData(String cashRegister, TransactionId transactionId, String receiptNumber, LocalDateTime dateTime, BigDecimal amount, Currency currency) {
    this.cashRegister = cashRegister;
    this.transactionId = transactionId;
    this.receiptNumber = receiptNumber;
    this.dateTime = dateTime;
    this.amount = amount;
    this.currency = currency;
  }

  public String getCashRegister() {
    return cashRegister;
  }

  public TransactionId getTransactionId() {
    return transactionId;
  }

  public String getReceiptNumber() {
    return receiptNumber;
  }

  public LocalDateTime getDateTime() {
    return dateTime;
  }

  public BigDecimal getAmount() {
    return amount;
  }

  public Currency getCurrency() {
    return currency;
  }
}
