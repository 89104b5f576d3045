/*
 * Exchanges SaleToPOI JSON messages with a card-payment service by HTTP POST to port 7500 on the
 * local server named in settings. makePayment builds a payment request from NexoServiceData, sends
 * it and parses the PaymentResponse into a NexoResult. checkTransactionStatus asks about an
 * earlier payment by its transaction UUID and maps the reply to a NexoStatusResult. Both turn
 * every exception into a result object, so callers only inspect results. testNexo only checks that
 * a TCP connection to that host and port opens.
 */
package com.braredex.client.sunmi.nexo;

import android.util.Log;

import com.braredex.client.PosApplication;
import com.braredex.client.sumup.storage.TransactionId;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Currency;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.LocalDateTime;

public class NexoConnector {

  /**
   * The class has no instance fields, so this one shared instance serves every caller.
   */
  private static final NexoConnector instance = new NexoConnector();

  /**
   * The host is read from settings on each call, so a changed setting applies from the next
   * request.
   */
  private static int PORT = 7500;

  public static NexoConnector getInstance() {
    return instance;
  }

  /**
   * Returns true once a TCP connect succeeds within 2000 ms, and false on any IOException, timeout
   * included; no data is sent. A failure in finally while closing is only logged and does not
   * change the returned value.
   */
  public boolean testNexo() {
    Socket socket = null;
    try {
      socket = new Socket();
      socket.connect(new InetSocketAddress(PosApplication.get().getSettingsStorage().getSunmiLocalServer(), PORT), 2000);
      return true;
    } catch (IOException e) {
      return false;
    } finally {
      if (socket != null) {
        try {
          socket.close();
        } catch (IOException closeException) {
          Log.e("sunmi", "Cannot close port " + PORT + " " + closeException.getMessage(), closeException);
        }
      }

    }
  }

  /**
   * A reply that parses but is not Success gives false with the PaymentResponse JSON. Any thrown
   * exception gives false with null jsonData and its message as internalErrorMessage; this
   * includes HTTP error statuses, which make getInputStream throw.
   */
  public NexoResult makePayment(NexoServiceData serviceData) {
    try {
      JSONObject jsonRequest = preparePaymentRequest(
          serviceData.getCashRegister(),
          serviceData.getTransactionId(),
          serviceData.getReceiptNumber(),
          serviceData.getDateTime(),
          serviceData.getAmount(),
          serviceData.getCurrency()
      );
      // The read timeout is 200 000 ms here, against 30 000 ms for status queries.
      String responseBody = send(jsonRequest.toString(), 200 * 1000);
      return parseResponse(responseBody);
    } catch (Exception e) {
      return new NexoResult(false, null, "", e.getMessage());
    }
  }

  /**
   * Takes the register and transaction id from the same data used for makePayment, so the query
   * names that payment.
   */
  public NexoStatusResult checkTransactionStatus(NexoServiceData serviceData) {
    return checkTransactionStatus(
            serviceData.getCashRegister(),
            serviceData.getTransactionId()
    );
  }

  /**
   * Build and transport exceptions give status ERROR with the exception message, and parsed
   * replies are mapped by parseStatusResponse.
   */
  public NexoStatusResult checkTransactionStatus(String cashRegister, TransactionId transactionId) {
    try {
      JSONObject jsonRequest = prepareTransactionStatusRequest(
              cashRegister,
              transactionId
      );
      String responseBody = send(jsonRequest.toString(), 30 * 1000);
      return parseStatusResponse(responseBody);
    } catch (Exception e) {
      return new NexoStatusResult(NexoTransactionStatus.ERROR, null, "", e.getMessage());

    }
  }


  /**
   * Returns the whole response body as UTF-8 text. disconnect runs in finally, so the connection
   * is released even when the write or read throws.
   */
  private String send(String message, int timeoutMs) throws IOException {
    byte[] postData = message.getBytes(StandardCharsets.UTF_8);
    String url = "http://" +(PosApplication.get().getSettingsStorage().getSunmiLocalServer()) + ":" +PORT;
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.setConnectTimeout(20_000);
    connection.setReadTimeout(timeoutMs);

    connection.setRequestProperty("Content-Type", "application/json");
    connection.setRequestProperty("Accept", "*/*");
    connection.setRequestProperty("Authorization", "Basic dXNlcjpwYXNz");

    // Force connection to be closed after each request
    connection.setRequestProperty("Connection", "close");
    // This must be the UTF-8 byte count, not message.length(): a body containing é has one more
    // byte than characters, and a mismatch makes the write fail.
    connection.setFixedLengthStreamingMode(postData.length);

    try {
    connection.connect();

    // Write request
    try (OutputStream os = connection.getOutputStream()) {
      os.write(postData);
    }

    // Read response
    StringBuilder response = new StringBuilder();
    try (Reader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
      // Reads one char at a time until end of stream (-1); the BufferedReader keeps this from
      // reading the stream per character.
      for (int c; (c = in.read()) >= 0; ) {
        response.append((char) c);
      }
    }

    return response.toString();
    } finally {
      connection.disconnect();
    }
  }

  /**
   * The header ServiceID and the SaleTransactionID both carry the transaction UUID string, so a
   * later status request can name this payment in its MessageReference.
   */
  private JSONObject preparePaymentRequest(
      String cashRegister,
      TransactionId transactionId,
      String receiptNumber,
      LocalDateTime time,
      BigDecimal amount,
      Currency currency
  ) throws JSONException {
    JSONObject jsonRequest = new JSONObject();
    String serviceId = transactionId.getId().toString();
    String transactionNumber = transactionId.getId().toString();

    JSONObject saleToPoiRequestJson = new JSONObject();
    jsonRequest.put("SaleToPOIRequest", saleToPoiRequestJson);

    JSONObject messageHeaderJson = new JSONObject();
    saleToPoiRequestJson.put("MessageHeader", messageHeaderJson);
    messageHeaderJson.put("SaleID", "BrareDex");
    messageHeaderJson.put("MessageClass", "Service");
    messageHeaderJson.put("POIID", cashRegister);
    messageHeaderJson.put("ServiceID", serviceId);
    messageHeaderJson.put("MessageType", "Request");
    messageHeaderJson.put("ProtocolVersion", "3.1");
    messageHeaderJson.put("MessageCategory", "Payment");

    JSONObject paymentRequestJson = new JSONObject();
    saleToPoiRequestJson.put("PaymentRequest", paymentRequestJson);

    JSONObject saleDataJson = new JSONObject();
    paymentRequestJson.put("SaleData", saleDataJson);

    JSONObject saleTransactionIDJson = new JSONObject();
    saleDataJson.put("SaleTransactionID", saleTransactionIDJson);
    saleTransactionIDJson.put("TransactionID", transactionNumber);
    saleTransactionIDJson.put("TimeStamp", time.toString());

    JSONObject paymentTransactionJson = new JSONObject();
    paymentRequestJson.put("PaymentTransaction", paymentTransactionJson);

    JSONObject amountsReqJson = new JSONObject();
    paymentTransactionJson.put("AmountsReq", amountsReqJson);
    amountsReqJson.put("Currency", currency.getCurrencyCode());
    // toPlainString avoids exponent notation, so 1E+1 is sent as 10; the scale is kept, so 10.50
    // stays 10.50.
    amountsReqJson.put("RequestedAmount", amount.toPlainString());

    JSONObject paymentDataJson = new JSONObject();
    paymentTransactionJson.put("PaymentData", paymentDataJson);
    paymentDataJson.put("PaymentType", "Normal");

    return jsonRequest;
  }

  /**
   * The header gets a fresh random ServiceID on each call, so every query is a distinct message;
   * the payment being queried appears only in MessageReference.
   */
  private JSONObject prepareTransactionStatusRequest(
          String cashRegister,
          TransactionId transactionId
  ) throws JSONException {
    JSONObject jsonRequest = new JSONObject();
    String transactionReferenceId = transactionId.getId().toString();

    JSONObject saleToPoiRequestJson = new JSONObject();
    jsonRequest.put("SaleToPOIRequest", saleToPoiRequestJson);

    JSONObject messageHeaderJson = new JSONObject();
    saleToPoiRequestJson.put("MessageHeader", messageHeaderJson);
    messageHeaderJson.put("SaleID", "BrareDex");
    messageHeaderJson.put("MessageClass", "Service");
    messageHeaderJson.put("POIID", cashRegister);
    messageHeaderJson.put("ServiceID", UUID.randomUUID().toString());
    messageHeaderJson.put("MessageType", "Request");
    messageHeaderJson.put("ProtocolVersion", "3.1");
    messageHeaderJson.put("MessageCategory", "TransactionStatus");

    JSONObject transactionStatusRequestJson = new JSONObject();
    saleToPoiRequestJson.put("TransactionStatusRequest", transactionStatusRequestJson);

    JSONObject messageReferenceJson = new JSONObject();
    transactionStatusRequestJson.put("MessageReference", messageReferenceJson);
    // SaleID is the payment's sale id. ServiceID carries the payment's transaction UUID.
    messageReferenceJson.put("SaleID", "BrareDex");
    messageReferenceJson.put("ServiceID", transactionReferenceId);

    return jsonRequest;
  }

  /**
   * Works in two stages. If the outer Result is anything but Success, even missing, ErrorCondition
   * decides: IN_PROGRESS gives IN_PROGRESS, INVALID_TRN_REFERENCE gives NOT_FOUND, and anything
   * else gives ERROR, all with null jsonData. Otherwise the repeated PaymentResponse's own Result
   * gives SUCCESS or FAILURE. A missing nested object makes getJSONObject throw, which ends as
   * ERROR with the raw body appended.
   */
  private NexoStatusResult parseStatusResponse(String bodyString) {
    try {
      JSONObject responseObj = new JSONObject(bodyString);
      JSONObject saleToPoiResponseJson = responseObj.getJSONObject("SaleToPOIResponse");
      JSONObject transactionStatusResponseJson = saleToPoiResponseJson.getJSONObject("TransactionStatusResponse");
      JSONObject responseJson = transactionStatusResponseJson.getJSONObject("Response");
      String additionalResponse = responseJson.optString("AdditionalResponse", "");
      if (!"Success".equals(responseJson.optString("Result"))) {
        String errorCondition = responseJson.optString("ErrorCondition", "");
        NexoTransactionStatus status;
        if ("IN_PROGRESS".equals(errorCondition)) {
          status = NexoTransactionStatus.IN_PROGRESS;
        } else if ("INVALID_TRN_REFERENCE".equals(errorCondition)) {
          status = NexoTransactionStatus.NOT_FOUND;
        } else {
          status = NexoTransactionStatus.ERROR;
        }
        return new NexoStatusResult(status, null, additionalResponse, "");
      }
      JSONObject repeatedMessageResponseJson = transactionStatusResponseJson.getJSONObject("RepeatedMessageResponse");
      JSONObject repeatedResponseMessageBodyJson = repeatedMessageResponseJson.getJSONObject("RepeatedResponseMessageBody");
      JSONObject paymentResponseJson = repeatedResponseMessageBodyJson.getJSONObject("PaymentResponse");
      JSONObject paymentResponseResponseJson = paymentResponseJson.getJSONObject("Response");
      boolean success = "Success".equals(paymentResponseResponseJson.optString("Result"));
      // The payment's own AdditionalResponse replaces the outer one when present; otherwise the
      // outer text stays.
      if (paymentResponseResponseJson.has("AdditionalResponse")) {
        additionalResponse = paymentResponseResponseJson.getString("AdditionalResponse");
      }

      return new NexoStatusResult(success ? NexoTransactionStatus.SUCCESS : NexoTransactionStatus.FAILURE, paymentResponseJson.toString(), additionalResponse, "");
    } catch (JSONException e) {
      return new NexoStatusResult(NexoTransactionStatus.ERROR, null, "", e.getMessage() + " Data: " + bodyString);
    }
  }

  /**
   * Result is read with getString, so a missing Result throws and yields a failed result with the
   * body in internalErrorMessage. jsonData holds only the PaymentResponse object, without its
   * wrapper.
   */
  private NexoResult parseResponse(String bodyString) {
    try {
      JSONObject responseObj = new JSONObject(bodyString);
      JSONObject saleToPoiResponseJson = responseObj.getJSONObject("SaleToPOIResponse");
      JSONObject paymentResponseJson = saleToPoiResponseJson.getJSONObject("PaymentResponse");
      JSONObject responseJson = paymentResponseJson.getJSONObject("Response");
      String result = responseJson.getString("Result");
      String additionalResponse = "";
      if (responseJson.has("AdditionalResponse")) {
        additionalResponse = responseJson.getString("AdditionalResponse");
      }
      boolean success = result.equals("Success");
      String json = paymentResponseJson.toString();
      return new NexoResult(success, json, additionalResponse, "");
    } catch (JSONException e) {
      return new NexoResult(false, null, "", e.getMessage() + " Data: " + bodyString);
    }
  }
}
