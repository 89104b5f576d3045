/*
 * ViewModel exposing the selected receipt id as read-only LiveData so observers see each change.
 * setReceiptId uses setValue, so it must be called on the main thread.
 */
package com.braredex.client.receipt;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.braredex.client.receipt.model.ReceiptId;

public class ReceiptModel extends ViewModel {
    private MutableLiveData<ReceiptId> receiptIdData = new MutableLiveData<>();


    public ReceiptModel() {
        // No receipt is selected initially
        receiptIdData.setValue(null);
    }

    public LiveData<ReceiptId> getReceiptIdData() {
        return receiptIdData;
    }
    public void setReceiptId(ReceiptId receiptId) {
        receiptIdData.setValue(receiptId);
    }
}
