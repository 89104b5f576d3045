/*
 * Sets no layout of its own: it reads a ReceiptId from the launching intent, loads that receipt
 * from database storage and passes it to ReceiptUtil.showOrderAlertDialog with this activity as
 * host.
 */
package com.braredex.client.dialog.confirm;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.braredex.client.PosApplication;
import com.braredex.client.receipt.model.ReceiptId;
import com.braredex.client.receipt.model.ReceiptUtil;

public class OrderConfirmActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        ReceiptId receiptId = (ReceiptId) intent.getSerializableExtra("receiptId");
        // Without the extra, nothing is shown.
        if(receiptId != null) {
            PosApplication app = PosApplication.get();
            ReceiptUtil.showOrderAlertDialog(this, app.getDbStorage().getReceiptStorage().getReceiptById(receiptId));
        }
    }
}
