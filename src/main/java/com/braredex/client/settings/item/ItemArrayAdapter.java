/*
 * Renders each item as a list row showing its code with an "M" prefix on the item's colour, its
 * name, price, tax name and SKU. Items not on sale get name and code struck through. A missing
 * price is shown as "?" plus the company currency symbol, and a missing tax or SKU as empty text.
 */
package com.braredex.client.settings.item;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.connector.info.item.Item;
import com.braredex.client.country.DisplayCurrencyFormat;
import com.braredex.client.selector.SelectorFragment;
import com.braredex.client.settings.SettingsStorage;

import java.util.List;

public class ItemArrayAdapter extends ArrayAdapter<Item> {
    public ItemArrayAdapter(Context context, List<Item> items) {
        super(context, R.layout.item_item, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Each call inflates a new row instead of reusing convertView, so a strike-through set for
        // one item never carries over to another.
        View view = inflater.inflate(R.layout.item_item, parent, false);

        SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();
        TextView itemCode = view.findViewById(R.id.itemCode);
        TextView itemName = view.findViewById(R.id.itemName);
        TextView itemPrice = view.findViewById(R.id.itemPrice);
        TextView itemTax = view.findViewById(R.id.itemTax);
        TextView itemSku = view.findViewById(R.id.itemSku);
        Item item = getItem(position);

        itemCode.setText("M" + item.getmCode());
        SelectorFragment.setViewColor(itemCode, item.getColor());

        itemName.setText(item.getText());
        if (!item.isOnSale()) {
            itemName.setPaintFlags(itemName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            itemCode.setPaintFlags(itemCode.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        // Non-null prices go through the shared currency formatter; null shows "? " followed by
        // the company's currency symbol.
        itemPrice.setText(item.getPrice() != null ?
                DisplayCurrencyFormat.formatAmount(item.getPrice()) :
                "? " + settingsStorage.getCompany().getCurrencySymbol());
        if (item.getTaxId() != null) {
            // The tax id is looked up in the company's tax list to show its name.
            itemTax.setText(settingsStorage.getCompany().getTax(item.getTaxId()).getName());
        } else {
            itemTax.setText("");
        }
        if (item.getSku() != null) {
            itemSku.setText(item.getSku());
        } else {
            itemSku.setText("");
        }



        return view;
    }
}
