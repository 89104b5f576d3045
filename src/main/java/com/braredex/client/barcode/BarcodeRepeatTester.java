/*
 * Filters repeated scans from the camera scanner with a 4000 ms window, using a set of known SKUs
 * loaded from items or stock data. A known SKU that differs from the last accepted code passes at
 * once. Repeating the last code, or reading a code that is not a known SKU, passes only 4000 ms
 * after the last accepted scan.
 */
package com.braredex.client.barcode;

import com.braredex.client.connector.info.item.Item;
import com.braredex.client.connector.info.stock.StockDataItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BarcodeRepeatTester implements IBarcodeRepeatTester {
    private String lastBarcode = null;
    /**
     * Starts at 0, so the first scan always passes the time test.
     */
    private long timestamp = 0;
    /**
     * Used only as a set of known SKUs. The init methods add to it and never clear it, so calling
     * them again merges the lists.
     */
    private final Map<String, String> itemsMap = new HashMap<>();

    public BarcodeRepeatTester() {
    }

    private boolean timeStampTest(long now) {
        return (now - timestamp) >= 4000;
    }

    public void init(List<Item> items) {
        for (Item item : items) {
            if (item.getSku() != null && !item.getSku().trim().isEmpty()) {
                itemsMap.put(item.getSku(), item.getSku());
            }
        }
    }

    public void initWithStockData(List<StockDataItem> stockData) {
        for (StockDataItem item : stockData) {
            if (item.getSku() != null && !item.getSku().trim().isEmpty()) {
                itemsMap.put(item.getSku(), item.getSku());
            }
        }
    }

    /**
     * Example: known A is accepted at t=0. A again at 1500 is rejected. Known B at 2000 is
     * accepted and resets the time to 2000. Unknown X at 3000 is rejected, since 1000 < 4000, and
     * X at 6500 is accepted. Only accepted scans update the last code and the time.
     */
    @Override
    public boolean isBarcodeUsable(String barcode) {
        long now = System.currentTimeMillis();

        // The SKU lookup trims the code, but the comparison with the last code below uses the code
        // as given.
        String findBarcode = itemsMap.get(barcode.trim());
        boolean existItem = findBarcode != null;

        synchronized (this) {
            boolean useThis;

            if (barcode.equals(lastBarcode)) {
                useThis = timeStampTest(now);
            } else if (!existItem) {
                useThis = timeStampTest(now);
            } else {
                useThis = true;
            }

            if (useThis) {
                lastBarcode = barcode;
                timestamp = now;
            }

            return useThis;
        }
    }
}
