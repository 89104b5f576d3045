/*
 * Builds one search-result row for a stock item: its text, plus its quantity and unit. The row is
 * coloured by state. A SKU already in the inventory check gets the inventory colour and a
 * struck-through stock figure. Otherwise sale items take their own colour and other items the
 * stock colour. Items not on sale have both texts struck through.
 */
package com.braredex.client.inventory.fragment;

import android.content.Context;
import android.graphics.Paint;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.connector.info.stock.ItemType;
import com.braredex.client.connector.info.stock.StockDataItem;
import com.braredex.client.inventory.InventoryData;
import com.braredex.client.selector.SelectorFragment;

import java.text.NumberFormat;

public class InventorySearchItemView extends LinearLayout {
    public InventorySearchItemView(Context context, StockDataItem stockDataItem, InventoryData inventoryData) {
        super(context);
        inflate(context, R.layout.inventory_search_item, this);

        final ConstraintLayout boxView = findViewById(R.id.inventory_background);
        final TextView salesItem = findViewById(R.id.salesItem);
        final TextView inStockView = findViewById(R.id.inStock);

        // The inventory-check case is tested first, so a counted sale item shows the inventory
        // colour instead of its own.
        if (inventoryData.isSkuExist(stockDataItem.getSku())) {
            boxView.setBackgroundResource(R.color.inventory);
            inStockView.setPaintFlags(inStockView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else if (stockDataItem.getItemType() == ItemType.sale) {
            SelectorFragment.setViewColor(boxView, stockDataItem.getColor());
        } else {
            boxView.setBackgroundResource(R.color.stockItem);
        }

        NumberFormat format = PosApplication.get().getSettingsStorage().getSimpleDecimalFormat();

        salesItem.setText(stockDataItem.getItemText());
        // The quantity uses the app's simple decimal format, followed by a space and the unit.
        inStockView.setText(format.format(stockDataItem.getQuantity()) + " " + stockDataItem.getUnit());
        if (!stockDataItem.isOnSale()) {
            salesItem.setPaintFlags(salesItem.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            inStockView.setPaintFlags(inStockView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
    }
}
