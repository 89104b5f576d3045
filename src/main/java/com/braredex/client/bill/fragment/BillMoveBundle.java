/*
 * Holds four values describing a move of receipt items between bills: the source bill's id, its
 * items and its timestamp, and the destination's items. They are set once in the constructor and
 * only read through getters. Being Serializable lets it travel in a Bundle, which also needs
 * BillId, ReceiptItem and the list objects to be serializable.
 */
package com.braredex.client.bill.fragment;

import com.braredex.client.bill.model.BillId;
import com.braredex.client.receipt.model.ReceiptItem;

import java.io.Serializable;
import java.util.List;

public class BillMoveBundle implements Serializable {
    BillId originalBillId;
    List<ReceiptItem> originalBillItems;
    long originalTimestamp;
    List<ReceiptItem> destinationBillItems;

    public BillMoveBundle(BillId originalBillId, List<ReceiptItem> originalBillItems, long originalTimestamp, List<ReceiptItem> destinationBillItems) {
        this.originalBillId = originalBillId;
        this.originalBillItems = originalBillItems;
        this.originalTimestamp = originalTimestamp;
        this.destinationBillItems = destinationBillItems;
    }

    public BillId getOriginalBillId() {
        return originalBillId;
    }

    public List<ReceiptItem> getOriginalBillItems() {
        return originalBillItems;
    }

    public long getOriginalTimestamp() {
        return originalTimestamp;
    }

    public List<ReceiptItem> getDestinationBillItems() {
        return destinationBillItems;
    }
}
