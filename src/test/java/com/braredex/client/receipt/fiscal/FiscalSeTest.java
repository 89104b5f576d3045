package com.braredex.client.receipt.fiscal;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.R;
import com.braredex.client.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.backend.Store;

/** Swedish control unit: the server fiscalises a paid receipt and the receipt shows its control code. */
@RunWith(AppTestRunner.class)
public class FiscalSeTest {

    @Test
    public void swedishReceiptShowsControlCodeFromServer() {
        MainActivity a = TestApp.start();
        TestApp.logInWaitingForApiKey(a, "demose", Store.ADMIN_PASSWORD);

        TestApp.sellItemM1InCash(a);

        TestApp.waitFor(() -> fiscalCode() != null);
        TextView receipt = a.findViewById(R.id.receiptText);
        TestApp.waitFor(() -> receipt.getText().toString().contains("Kontrollkod:\n" + fiscalCode()));
        assertTrue(receipt.getText().toString().contains("Org.nr.: SE556677889901"));
    }

    private static String fiscalCode() {
        Store store = TestApp.backend().store();
        synchronized (store) {
            for (Store.Receipt receipt : store.companies.get(Store.SE_COMPANY_ID).receipts.values()) {
                if ("done".equals(receipt.fiscalStatus)) {
                    return receipt.fiscalCode;
                }
            }
            return null;
        }
    }
}
