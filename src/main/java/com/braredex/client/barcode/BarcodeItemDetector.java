/*
 * Turns a scanned string into a catalogue item and an optional weight. A weight-embedded barcode
 * is tried first. Failing that, the whole trimmed string is matched as an exact SKU, and null is
 * returned when neither finds an item.
 */
package com.braredex.client.barcode;

import com.braredex.client.PosApplication;
import com.braredex.client.connector.info.item.Item;
import com.braredex.client.settings.SettingsStorage;

import java.math.BigDecimal;

public class BarcodeItemDetector {
    public static ItemWeight findItem(String barcodeData) {
        SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();

        barcodeData = barcodeData.trim();

        // If the code parses as a weight barcode but no item matches its SKU part, the full string
        // is still tried as a plain SKU below.
        WeightBarcodeDetector.WeightBarcode weightBarcode = WeightBarcodeDetector.parse(barcodeData);
        if (weightBarcode != null) {
            Item item = settingsStorage.getCompany().getItemBySkuContainsWeight(weightBarcode.getSku());
            if (item != null) {
                return new ItemWeight(item, weightBarcode.getWeight());
            }
        }

        Item item = settingsStorage.getCompany().getItemBySku(barcodeData);
        if (item != null) {
            // A plain SKU match carries no weight, so callers treat the quantity as unspecified.
            return new ItemWeight(item, null);
        }

        return null;
    }

    /**
     * Holds the lookup result. The weight is null unless the match came from a weight barcode.
     */
    public static class ItemWeight {
        private final Item item;
        private final BigDecimal weight;

        public ItemWeight(Item item, BigDecimal weight) {
            this.item = item;
            this.weight = weight;
        }

        public Item getItem() {
            return item;
        }

        public BigDecimal getWeight() {
            return weight;
        }
    }
}
