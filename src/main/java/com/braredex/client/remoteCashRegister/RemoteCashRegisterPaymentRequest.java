/*
 * Parsed form of a remote cash-register payment request: payment id, items, payment type, optional
 * customer, bill, loyalty balance and order-creation flag. deserialize reads the scalar fields,
 * then builds each PaymentItem through PaymentItem.deserialize. RemoteCashRegisterFragment uses
 * the result to build and settle a receipt.
 */
package com.braredex.client.remoteCashRegister;

import com.braredex.client.bill.model.BillId;
import com.braredex.client.connector.info.subject.CustomerId;
import com.braredex.client.receipt.model.PaymentType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteCashRegisterPaymentRequest {
    private final RemoteCashRegisterPaymentRequestId paymentId;
    private final List<PaymentItem> items;
    private final PaymentType paymentType;
    private final CustomerId customerId;
    private final BillId billId;
    private final BigDecimal loyaltyPoints;
    private final String customerName;
    /**
     * A tri-state flag: null means the request does not decide, and the fragment falls back to the
     * device's order-creation setting.
     */
    private final Boolean createOrders;

    public RemoteCashRegisterPaymentRequest(RemoteCashRegisterPaymentRequestId paymentId, List<PaymentItem> items, PaymentType paymentType, CustomerId customerId, BillId billId, BigDecimal loyaltyPoints, String customerName, Boolean createOrders) {
        this.paymentId = paymentId;
        this.items = items;
        this.paymentType = paymentType;
        this.customerId = customerId;
        this.billId = billId;
        this.loyaltyPoints = loyaltyPoints;
        this.customerName = customerName;
        this.createOrders = createOrders;
    }

    /**
     * Only paymentId and items are required; the other fields become null when their key is
     * missing or JSON null. A malformed item or number throws, so the whole request is rejected
     * rather than partly built.
     */
    public static RemoteCashRegisterPaymentRequest deserialize(JSONObject json) throws JSONException {
        RemoteCashRegisterPaymentRequestId paymentId = RemoteCashRegisterPaymentRequestId.fromString(json.getString("paymentId"));
        // paymentType may be passed to fromApiValue as null. The fragment treats a null result as
        // "store the receipt only".
        PaymentType paymentType = PaymentType.fromApiValue(json.isNull("paymentType") ? null : json.getString("paymentType"));
        CustomerId customerId = json.isNull("customerId") ? null : CustomerId.fromString(json.getString("customerId"));
        BillId billId = json.isNull("billId") ? null : BillId.fromString(json.getString("billId"));
        BigDecimal loyaltyPoints = json.isNull("loyaltyPoints") ? null : new BigDecimal(json.getString("loyaltyPoints"));
        String customerName = json.isNull("customerName") ? null : json.getString("customerName");
        List<PaymentItem> items = new ArrayList<>();
        JSONArray itemsArray = json.getJSONArray("items");
        for (int i = 0; i < itemsArray.length(); i++) {
            items.add(PaymentItem.deserialize(itemsArray.getJSONObject(i)));
        }
        // Boolean.valueOf keeps the three states distinct: true, false, or null when the key is
        // absent.
        Boolean createOrders = json.isNull("createOrders") ? null : Boolean.valueOf(json.getBoolean("createOrders"));
        return new RemoteCashRegisterPaymentRequest(paymentId, items, paymentType, customerId, billId, loyaltyPoints, customerName, createOrders);
    }

    public RemoteCashRegisterPaymentRequestId getPaymentId() {
        return paymentId;
    }

    public List<PaymentItem> getItems() {
        return items;
    }

    public PaymentType getPaymentType() {
        return paymentType;
    }

    public CustomerId getCustomerId() {
        return customerId;
    }

    public BillId getBillId() {
        return billId;
    }

    public BigDecimal getLoyaltyPoints() {
        return loyaltyPoints;
    }

    public String getCustomerName() {
        return customerName;
    }

    public Boolean getCreateOrders() {
        return createOrders;
    }
}
