/*
 * Holds the outcome of one SDK card payment and converts it to and from a JSON string. That string
 * is stored with the card transaction and read back by the payment screen and by the success
 * check. serialize and deserialize use the same key names, so a serialized object parses back into
 * the same values. Amounts are kept as BigDecimal and written as plain decimal text.
 */
package com.braredex.client.sumupsdk;

import com.braredex.client.connector.JsonUtil;
import com.braredex.client.sumup.storage.TransactionId;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class SumUpSdkTransaction {
    private final TransactionId transactionId;
    /**
     * Separate from result: SumUpSdkUtil.getSuccessPayment requires this flag to be true in the
     * stored JSON, and SumUpSdkOnActivityResult branches on it.
     */
    private final boolean success;
    private final String result;
    private final String resultMessage;
    private final String txCode;
    private final String cardLastDigits;
    private final String cardType;
    private final String merchantCode;
    private final String paymentType;
    private final String transactionCode;
    private final BigDecimal amount;
    private final String currency;
    private final String entryMode;
    private final String status;
    private final BigDecimal tip;


    /**
     * Stores the values unchecked, so amount, tip and any string may be null.
     */
    public SumUpSdkTransaction(TransactionId transactionId, boolean success, String result, String resultMessage, String txCode, String cardLastDigits, String cardType, String merchantCode, String paymentType, String transactionCode, BigDecimal amount, String currency, String entryMode, String status, BigDecimal tip) {
        this.transactionId = transactionId;
        this.success = success;
        this.result = result;
        this.resultMessage = resultMessage;
        this.txCode = txCode;
        this.cardLastDigits = cardLastDigits;
        this.cardType = cardType;
        this.merchantCode = merchantCode;
        this.paymentType = paymentType;
        this.transactionCode = transactionCode;
        this.amount = amount;
        this.currency = currency;
        this.entryMode = entryMode;
        this.status = status;
        this.tip = tip;
    }

    public TransactionId getTransactionId() {
        return transactionId;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getResult() {
        return result;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    public String getTxCode() {
        return txCode;
    }

    public String getCardLastDigits() {
        return cardLastDigits;
    }

    public String getCardType() {
        return cardType;
    }

    public String getMerchantCode() {
        return merchantCode;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public String getTransactionCode() {
        return transactionCode;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    public String getEntryMode() {
        return entryMode;
    }

    public String getStatus() {
        return status;
    }

    public BigDecimal getTip() {
        return tip;
    }

    /**
     * String fields holding null are left out of the output, because JSONObject.put with a null
     * value removes the key; amount and tip are skipped explicitly. transactionId must be
     * non-null, since its id is converted to text first.
     */
    public String serialize() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("transactionId", transactionId.getId().toString());
        object.put("success", success);
        object.put("result", result);
        object.put("resultMessage", resultMessage);
        object.put("txCode", txCode);
        object.put("cardLastDigits", cardLastDigits);
        object.put("cardType", cardType);
        object.put("merchantCode", merchantCode);
        object.put("paymentType", paymentType);
        object.put("transactionCode", transactionCode);
        if (amount != null) {
            // toPlainString keeps the full scale without exponent notation, so 12.50 is written as
            // "12.50" and 1E+2 as "100".
            object.put("amount", amount.toPlainString());
        }
        object.put("currency", currency);
        object.put("entryMode", entryMode);
        object.put("status", status);
        if (tip != null) {
            object.put("tip", tip.toPlainString());
        }
        return object.toString();
    }

    /**
     * transactionId and success are required. The other string fields, amount and tip are
     * optional and come back null when absent.
     */
    public static SumUpSdkTransaction deserialize(String input) throws JSONException {
        JSONObject object = new JSONObject(input);

        // getString and getBoolean throw JSONException when these keys are missing, unlike the
        // optional fields read through JsonUtil.
        TransactionId transactionId = TransactionId.fromString(object.getString("transactionId"));
        boolean success = object.getBoolean("success");
        String result = JsonUtil.getString(object, "result");
        String resultMessage = JsonUtil.getString(object, "resultMessage");
        String txCode = JsonUtil.getString(object, "txCode");
        String cardLastDigits = JsonUtil.getString(object, "cardLastDigits");
        String cardType = JsonUtil.getString(object, "cardType");
        String merchantCode = JsonUtil.getString(object, "merchantCode");
        String paymentType = JsonUtil.getString(object, "paymentType");
        String transactionCode = JsonUtil.getString(object, "transactionCode");
        BigDecimal amount = null;
        // A missing amount yields null; text that is not a number makes new BigDecimal throw
        // NumberFormatException, which is not a JSONException.
        if (object.has("amount")) {
            amount = new BigDecimal(object.getString("amount"));
        }
        String currency = JsonUtil.getString(object, "currency");
        String entryMode = JsonUtil.getString(object, "entryMode");
        String status = JsonUtil.getString(object, "status");

        BigDecimal tip = null;
        // Handled the same way as amount, so a round trip without a tip keeps it null.
        if (object.has("tip")) {
            tip = new BigDecimal(object.getString("tip"));
        }

        return new SumUpSdkTransaction(transactionId, success, result, resultMessage, txCode, cardLastDigits, cardType, merchantCode, paymentType, transactionCode, amount, currency, entryMode, status, tip);
    }
}
