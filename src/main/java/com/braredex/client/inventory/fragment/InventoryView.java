/*
 * Row view for the inventory list, filled by one of two setData overloads. One shows a counted
 * stock item with its SKU, name, quantity change, unit price and line total. The other shows a
 * recipe entry labelled as a recipe, with its change and no prices.
 */
package com.braredex.client.inventory.fragment;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braredex.client.R;
import com.braredex.client.connector.info.item.Item;
import com.braredex.client.connector.info.stock.StockDataItem;
import com.braredex.client.country.DisplayCurrencyFormat;
import com.braredex.client.inventory.InventoryDataItem;
import com.braredex.client.inventory.InventoryUtil;
import com.braredex.client.inventory.StockMixDataItem;

public class InventoryView extends LinearLayout {
    TextView skuView;
    TextView quantity;
    TextView itemName;
    TextView priceView;
    TextView priceTotalView;

    public InventoryView(Context context) {
        super(context);

        inflate(context, R.layout.inventory_item, this);
        skuView = findViewById(R.id.sku);
        quantity = findViewById(R.id.quantity);
        itemName = findViewById(R.id.item);
        priceView = findViewById(R.id.price);
        priceTotalView = findViewById(R.id.priceTotal);
    }

    public void setData(InventoryDataItem dataItem, StockDataItem stockDataItem) {
        String unit = "";
        skuView.setText(dataItem.getSku());
        // Without stock data the name is blank and the unit stays empty, so the quantity has no
        // unit and the price reads as an amount followed by a bare slash.
        if (stockDataItem != null) {
            itemName.setText(stockDataItem.getItemText());
            unit = stockDataItem.getUnit();
        } else {
            itemName.setText("");
        }
        InventoryUtil.quantitySet(quantity, getResources(), dataItem.getChange(), unit);
        priceView.setText(DisplayCurrencyFormat.formatAmount(dataItem.getPrice()) + "/" + unit);
        // The line total is price times change; a price of 2.50 and a change of 4 give 10.00
        // before currency formatting.
        priceTotalView.setText(DisplayCurrencyFormat.formatAmount(dataItem.getPrice().multiply(dataItem.getChange())));
    }

    public void setData(StockMixDataItem dataItem, Item recipeItem) {
        skuView.setText(getContext().getResources().getString(R.string.recipe));
        // recipeItem is read without a null check, so callers must pass a found item.
        itemName.setText(recipeItem.getText());
        // Recipe changes are shown with an empty unit.
        InventoryUtil.quantitySet(quantity, getResources(), dataItem.getChange(), "");
        priceView.setVisibility(View.GONE);
        priceTotalView.setVisibility(View.GONE);
    }
}
