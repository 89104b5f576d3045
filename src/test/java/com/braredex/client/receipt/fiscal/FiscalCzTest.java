package com.braredex.client.receipt.fiscal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.R;
import com.braredex.client.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.backend.Store;

/** Fiscalisation by the server (Czech EET, Swedish control unit): the receipt shows the fiscal code the server gives. */
@RunWith(AppTestRunner.class)
public class FiscalCzTest {

    @Test
    public void cashReceiptGetsEetCodeFromServer() {
        MainActivity a = TestApp.start();
        TestApp.logInWaitingForApiKey(a, "demoeet", Store.ADMIN_PASSWORD);

        TestApp.sellItemM1InCash(a);

        TestApp.waitFor(() -> fiscalCode(Store.EET_COMPANY_ID) != null);
        assertEquals(R.id.receiptFragment, TestApp.destination(a));
        TextView receipt = a.findViewById(R.id.receiptText);
        TestApp.waitFor(() -> receipt.getText().toString().contains("EET POK:\n" + fiscalCode(Store.EET_COMPANY_ID)));
    }

    @Test
    public void swedishReceiptShowsControlCodeFromServer() {
        MainActivity a = TestApp.start();
        TestApp.logInWaitingForApiKey(a, "demose", Store.ADMIN_PASSWORD);

        TestApp.sellItemM1InCash(a);

        TestApp.waitFor(() -> fiscalCode(Store.SE_COMPANY_ID) != null);
        TextView receipt = a.findViewById(R.id.receiptText);
        TestApp.waitFor(() -> receipt.getText().toString().contains("Kontrollkod:\n" + fiscalCode(Store.SE_COMPANY_ID)));
        assertTrue(receipt.getText().toString().contains("Org.nr.: SE556677889901"));
    }

    private static String fiscalCode(String companyId) {
        Store store = TestApp.backend().store();
        synchronized (store) {
            for (Store.Receipt receipt : store.companies.get(companyId).receipts.values()) {
                if ("done".equals(receipt.fiscalStatus)) {
                    return receipt.fiscalCode;
                }
            }
            return null;
        }
    }
}
