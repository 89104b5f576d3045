package com.braredex.client.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.braredex.client.AppTestRunner;
import com.braredex.client.PosApplication;
import com.braredex.client.TestApp;
import com.braredex.client.settings.SettingsStorage.BarcodeWeightType;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.math.BigDecimal;

import stubs.backend.Store;

@RunWith(AppTestRunner.class)
public class BarcodeItemDetectorTest {

    private static final String ESPRESSO = "5a1e0000-0000-4000-8003-000000000001";
    private static final String CAPPUCCINO = "5a1e0000-0000-4000-8003-000000000002";

    /** Items are found by SKU (trimmed) or by an extra barcode; weight labels by their code part, with the weight. */
    @Test
    public void findsItemsBySkuBarcodeOrWeightLabel() {
        TestApp.startLoggedIn();
        Store store = TestApp.backend().store();
        synchronized (store) {
            JsonObject espresso = store.companies.get(Store.COMPANY_ID).items.get(ESPRESSO);
            espresso.addProperty("sku", "2100011000000");
            JsonArray barcodes = new JsonArray();
            barcodes.add("4006381333931");
            store.companies.get(Store.COMPANY_ID).items.get(CAPPUCCINO).add("barcodes", barcodes);
        }
        PosApplication.get().getCompanyRefresh().forceCompanyRefresh();
        TestApp.waitFor(() -> PosApplication.get().getSettingsStorage().getCompany().getItemBySku("2100011000000") != null);

        BarcodeItemDetector.ItemWeight found = BarcodeItemDetector.findItem(" 8590001000028\n");
        assertEquals(2, found.getItem().getmCode());
        assertNull(found.getWeight());
        assertEquals(2, BarcodeItemDetector.findItem("4006381333931").getItem().getmCode());
        assertNull(BarcodeItemDetector.findItem("4006381333932"));

        // Weight detection off: the label is only an exact SKU.
        assertNull(BarcodeItemDetector.findItem("2100011003709"));
        found = BarcodeItemDetector.findItem("2100011000000");
        assertEquals(1, found.getItem().getmCode());
        assertNull(found.getWeight());

        PosApplication.get().getSettingsStorage().setBarcodeWeightDetectionType(BarcodeWeightType.weight1000);
        found = BarcodeItemDetector.findItem("2100011003709");
        assertEquals(1, found.getItem().getmCode());
        assertEquals(new BigDecimal("0.370"), found.getWeight());
        assertNull(BarcodeItemDetector.findItem("2100012003708"));
    }
}
