/*
 * Caches the current stock of all positions, fetched from the connector service, in one app-wide
 * instance, indexed by SKU and by barcode for lookups. init replaces the cache on each successful
 * response and then runs the success callback. On failure it shows a toast and runs the error
 * callback, leaving the earlier cache intact. Lookups return null until a load has succeeded.
 */
package com.braredex.client.inventory;

import android.content.Context;
import android.widget.Toast;

import com.braredex.client.PosApplication;
import com.braredex.client.connector.info.stock.StockDataItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StockDataListSingleton {

    private static final StockDataListSingleton instance = new StockDataListSingleton();

    private List<StockDataItem> list;
    private final Map<String, StockDataItem> map = new HashMap<>();
    private final Map<String, StockDataItem> barcodeMap = new HashMap<>();

    public static StockDataListSingleton getInstance() {
        return instance;
    }

    public List<StockDataItem> getList() {
        return list;
    }

    public void init(Context context, Runnable callbackSuccess, Runnable callbackError) {
        String apiKey = PosApplication.get().getSettingsStorage().getApiKey();

        //Получаем текущий остаток по всем позициям
        PosApplication.get().getConnectorService().getActualStockDataForInventory(apiKey, stockDataItems -> {
            list = stockDataItems;
            map.clear();
            // Both maps are cleared before refilling, so items dropped from the new response can
            // no longer be found. If two items share a SKU or barcode, the later one in the list
            // wins.
            barcodeMap.clear();

            for (StockDataItem item: list) {
                //Add by sku
                map.put(item.getSku(), item);

                //Add item for all barcodes
                for (String barcode : item.getBarcodes()) {
                    barcodeMap.put(barcode, item);
                }
            }

            callbackSuccess.run();
        }, (error) -> {
            // Without a context the toast is skipped, but callbackError still runs.
            if (context != null) {
                Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
            }

            callbackError.run();
        });
    }

    public StockDataItem getItemBySku(String sku) {
        return map.get(sku);
    }

    /**
     * Tries a barcode match first, then a SKU match, so scanning a code that equals a SKU still
     * finds the item; returns null when neither matches.
     */
    public StockDataItem getItemByBarcode(String barcode) {

        StockDataItem stockDataItem = barcodeMap.get(barcode);

        if (stockDataItem == null) {
            stockDataItem = map.get(barcode);
        }

        return stockDataItem;
    }
}
