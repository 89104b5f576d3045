/*
 * Holds customer state shared by the fragments of one activity: the selected customer id as
 * observable LiveData, plus a receipt id and a bill id kept as plain fields. getInstance resolves
 * the ViewModel scoped to the activity, so callers passing the same activity share one instance.
 */
package com.braredex.client.customer.model;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.braredex.client.bill.model.BillId;
import com.braredex.client.connector.info.subject.CustomerId;
import com.braredex.client.receipt.model.ReceiptId;

public class CustomerModel extends ViewModel {

    private final MutableLiveData<CustomerId> customerIdData = new MutableLiveData<>();
    private ReceiptId receiptId;
    private BillId billId;

    public static CustomerModel getInstance(FragmentActivity activity) {
        return new ViewModelProvider(activity).get(CustomerModel.class);
    }

    public LiveData<CustomerId> getCustomerId() {
        return customerIdData;
    }

    /**
     * LiveData.setValue must run on the main thread.
     */
    public void setCustomerId(CustomerId customerId) {
        this.customerIdData.setValue(customerId);
    }

    public ReceiptId getReceiptId() {
        return receiptId;
    }

    public BillId getBillId() {
        return billId;
    }

    /**
     * Both ids are replaced together, and neither is observable, so readers must query them after
     * this call.
     */
    public void setUpdateData(ReceiptId receiptId, BillId billId) {
        this.receiptId = receiptId;
        this.billId = billId;
    }
}
