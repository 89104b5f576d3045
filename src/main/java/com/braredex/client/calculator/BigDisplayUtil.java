/*
 * Formats receipt items as aligned text lines for the large display. Each top-level item gets one
 * line: its quantity, an optional unit price, its name, its note in brackets, and then the names
 * of its modifiers in brackets. A top-level item is one that has an item id and is not a modifier.
 * The quantity and price columns are padded to the widest value among these items.
 */
package com.braredex.client.calculator;

import com.braredex.client.country.DisplayCurrencyFormat;
import com.braredex.client.receipt.model.ReceiptItem;
import com.braredex.client.receipt.model.ReceiptItemType;

import java.util.ArrayList;
import java.util.List;

public class BigDisplayUtil {

    public static String generateDisplay(List<ReceiptItem> itemList, boolean showPrice) {
        // Items with a null item id are dropped along with modifiers; modifiers appear again only
        // after their parent's name.
        final List<ReceiptItem> receiptItemList = new ArrayList<>();
        for (ReceiptItem receiptItem : itemList) {
            if (receiptItem.getItemId() != null &&
                    receiptItem.getReceiptItemType() != ReceiptItemType.modifier) {
                receiptItemList.add(receiptItem);
            }
        }
        final StringBuilder result = new StringBuilder();
        int maxPriceLength = 0;
        int maxQuantityLength = 0;
        for (ReceiptItem receiptItem : receiptItemList) {
            String displayPrice = DisplayCurrencyFormat.formatAmount(receiptItem.getItemPrice());
            if (displayPrice.length() > maxPriceLength) {
                maxPriceLength = displayPrice.length();
            }
            if (receiptItem.getQuantity().toPlainString().length() > maxQuantityLength) {
                maxQuantityLength = receiptItem.getQuantity().toPlainString().length();
            }
        }
        for (int i = 0; i < receiptItemList.size(); i++) {
            final ReceiptItem receiptItem = receiptItemList.get(i);
            // Padding is on the left. For example, quantities 1 and 12 give maxQuantityLength 2,
            // so the first line starts with " 1 x ".
            result.append(String.format("%1$" + maxQuantityLength + "s", receiptItem.getQuantity().toPlainString()))
                    .append(" x ");
            if (showPrice) {
                result.append(String.format("%1$" + maxPriceLength + "s",
                        DisplayCurrencyFormat.formatAmount(receiptItem.getItemPrice())));
                result.append(" ");
            }
            result.append(receiptItem.getName());
            if (receiptItem.getNote() != null) {
                result.append("[").append(receiptItem.getNote()).append("]");
            }
            // Each line scans the full list for modifiers whose parent id equals this item's
            // receipt item id. Every modifier must therefore carry a non-null parent id, since
            // equals is called on it.
            for (ReceiptItem childItem : itemList) {
                if (childItem.getReceiptItemType() == ReceiptItemType.modifier &&
                        childItem.getParentReceiptItemId().equals(receiptItem.getReceiptItemId())) {
                    result.append("[").append(childItem.getName()).append("]");
                }
            }
            result.append("\n");
        }
        return result.toString();
    }
}
