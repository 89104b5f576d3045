/*
 * Checks that BarcodeItemDetector.findItem resolves scanned codes to company items. After login,
 * an extra barcode is added to an item in the backend stub, a company refresh is forced, and the
 * test waits for the refresh to land. It then checks a lookup by trimmed SKU, a lookup by the
 * added barcode, and a near-miss code.
 */
package com.braredex.client.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.braredex.client.AppTestRunner;
import com.braredex.client.PosApplication;
import com.braredex.client.TestApp;
import com.google.gson.JsonArray;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.backend.Store;

@RunWith(AppTestRunner.class)
public class BarcodeItemDetectorTest {

    private static final String CAPPUCCINO = "5a1e0000-0000-4000-8003-000000000002";

    /** Items are found by SKU (trimmed) or by an extra barcode. */
    @Test
    public void findsItemsBySkuOrBarcode() {
        TestApp.startLoggedIn();
        Store store = TestApp.backend().store();
        synchronized (store) {
            JsonArray barcodes = new JsonArray();
            barcodes.add("4006381333931");
            store.companies.get(Store.COMPANY_ID).items.get(CAPPUCCINO).add("barcodes", barcodes);
        }
        PosApplication.get().getCompanyRefresh().forceCompanyRefresh();
        // The refresh is asynchronous, so the test waits until the new barcode resolves before
        // making any assertion.
        TestApp.waitFor(() -> BarcodeItemDetector.findItem("4006381333931") != null);

        // The leading space and trailing newline are trimmed before matching. A plain SKU hit
        // carries no weight.
        BarcodeItemDetector.ItemWeight found = BarcodeItemDetector.findItem(" 8590001000028\n");
        assertEquals(2, found.getItem().getmCode());
        assertNull(found.getWeight());
        assertEquals(2, BarcodeItemDetector.findItem("4006381333931").getItem().getmCode());
        // Differs only in the last digit, so nothing matches and null is returned.
        assertNull(BarcodeItemDetector.findItem("4006381333932"));
    }
}
