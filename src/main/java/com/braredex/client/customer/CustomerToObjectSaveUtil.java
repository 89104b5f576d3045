/*
 * Attaches a customer, or removes it when the id is null, on whichever object CustomerModel
 * currently targets: a stored receipt first, else a bill, else the calculator's sale in progress.
 * Receipt and calculator updates finish synchronously and run successCallback right away. The bill
 * update reports through storage callbacks, and on failure it shows a toast before calling
 * failureCallback.
 */
package com.braredex.client.customer;

import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import com.braredex.client.PosApplication;
import com.braredex.client.bill.model.BillId;
import com.braredex.client.calculator.CalculatorModel;
import com.braredex.client.connector.info.subject.CustomerId;
import com.braredex.client.customer.model.CustomerModel;
import com.braredex.client.receipt.ReceiptSender;
import com.braredex.client.receipt.model.ReceiptId;
import com.braredex.client.receipt.storage.ReceiptStorage;

public class CustomerToObjectSaveUtil {
    public static void save(FragmentActivity activity, CustomerId customerId, String customerName,
                            Runnable successCallback, Runnable failureCallback) {
        CustomerModel customerModel = CustomerModel.getInstance(activity);
        ReceiptId receiptId = customerModel.getReceiptId();
        BillId billId = customerModel.getBillId();
        // If both a receipt id and a bill id are set, the receipt id is used.
        if (receiptId != null) {
            ReceiptStorage receiptStorage = PosApplication.get().getDbStorage().getReceiptStorage();
            receiptStorage.updateCustomerId(receiptId, customerId);
            // A null name clears the buyer instead of writing a name.
            if (customerName != null) {
                receiptStorage.updateReceipt(receiptId, null, customerName, null, null);
            } else {
                receiptStorage.clearBuyer(receiptId);
            }
            // Issued after the database writes, so the refresh broadcast and the ReceiptSender
            // work both act on the updated receipt.
            receiptStorage.sendRefreshReceiptsBroadcast();
            ReceiptSender.enqueueWork(activity);
            successCallback.run();
        } else if (billId != null) {
            PosApplication.get().getBillsStorage().changeBillCustomer(billId, customerId,
                    successCallback::run,
                    errorMessage -> {
                        Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
                        // failureCallback may be null, and FindCustomerFragment passes null;
                        // successCallback has no such check and must never be null.
                        if (failureCallback != null) {
                            failureCallback.run();
                        }
                    });
        } else {
            CalculatorModel calculatorModel = ViewModelProviders.of(activity).get(CalculatorModel.class);
            // A null id drops the customer data entirely and ignores the name.
            if (customerId != null) {
                calculatorModel.setCustomerData(new CustomerData(customerId, customerName));
            } else {
                calculatorModel.setCustomerData(null);
            }
            successCallback.run();
        }
    }
}
