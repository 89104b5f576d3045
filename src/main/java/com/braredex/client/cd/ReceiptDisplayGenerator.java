/*
 * Builds a plain-text receipt from a LastReceipt. The text holds optional customer and note
 * blocks, then a subtotal-and-tax block only when the country service resolves to the USA, then
 * one line per item, then the optional footer. Item lines are aligned in two passes: the first
 * measures the longest quantity and price strings with findMax, and the second pads every row to
 * those widths.
 */
package com.braredex.client.cd;

import com.braredex.client.connector.info.receipt.LastReceipt;
import com.braredex.client.connector.info.receipt.LastReceiptItem;
import com.braredex.client.connector.info.receipt.LastReceiptTax;
import com.braredex.client.country.CountryService;
import com.braredex.client.country.impl.USACountry;

import java.util.ArrayList;
import java.util.List;

public class ReceiptDisplayGenerator {
    public static String generate(LastReceipt receipt) {
        StringBuilder sb = new StringBuilder();
        // Customer and note are each followed by a blank line only when present; a null value adds
        // nothing at all.
        if (receipt.getCustomer() != null) {
            sb.append(receipt.getCustomer());
            sb.append("\n");
            sb.append("\n");
        }
        if (receipt.getNote() != null) {
            sb.append(receipt.getNote());
            sb.append("\n");
            sb.append("\n");
        }

        // For any country other than the USA the text goes straight from the header blocks to the
        // items, with no subtotal or tax lines.
        if (CountryService.getInstance().findCountry() instanceof USACountry) {
            sb.append("Subtotal: ");
            sb.append(receipt.getSubTotal());
            sb.append("\n");
            for (LastReceiptTax lastReceiptTax : receipt.getTaxes()) {
                sb.append(lastReceiptTax.getTaxPercent());
                sb.append(" ");
                sb.append(lastReceiptTax.getTaxValue());
                sb.append("\n");
            }
            sb.append("\n");
        }
        List<String> quantities = new ArrayList<>();
        List<String> prices = new ArrayList<>();
        for (LastReceiptItem lastReceiptItem : receipt.getItems()) {
            quantities.add(lastReceiptItem.getQuantity());
            prices.add(lastReceiptItem.getPrice());
        }
        // Widths come from a full first pass, so every row in the second pass is padded to the
        // same column width.
        int maxLeft = findMax(quantities);
        int maxRight = findMax(prices);

        // right-align quantities and prices into columns
        for (LastReceiptItem lastReceiptItem : receipt.getItems()) {
            // With quantities "1" and "12", maxLeft is 2, the format becomes "%2s", and the rows
            // start " 1x" and "12x"; prices are padded the same way with maxRight.
            String qty = String.format("%" + maxLeft + "s", lastReceiptItem.getQuantity());
            sb.append(qty);
            sb.append("x");
            String price = String.format("%" + maxRight + "s", lastReceiptItem.getPrice());
            sb.append(price);
            sb.append(" ");
            sb.append(lastReceiptItem.getText());
            sb.append("\n");
        }
        sb.append("\n");
        // The footer is appended as is, with no trailing newline, so the text ends with the
        // footer's own last character.
        if (receipt.getFooter() != null) {
            sb.append(receipt.getFooter());
        }
        return sb.toString();
    }

    /**
     * Returns the greatest string length in the list, or 0 when the list is empty.
     */
    private static int findMax(List<String> strings) {
        int max = 0;
        for (String string : strings) {
            if (string.length() > max) {
                max = string.length();
            }
        }
        return max;
    }
}
