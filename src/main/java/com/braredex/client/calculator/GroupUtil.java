/*
 * Merges receipt lines for the same item at the same price into one line, changing the passed list
 * in place. Lists containing any modifier, discount or noted line are left untouched. Each pass
 * takes the first remaining line, absorbs later matching lines that have whole-number quantities,
 * and moves the merged line to a new list, which finally refills the emptied input in order.
 */
package com.braredex.client.calculator;

import com.braredex.client.PosApplication;
import com.braredex.client.connector.info.Company;
import com.braredex.client.receipt.model.ReceiptItem;
import com.braredex.client.receipt.model.ReceiptItemType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Util method for group value
 */
public class GroupUtil {

    public static void groupItems(List<ReceiptItem> receiptLists) {
        Company company = PosApplication.get().getSettingsStorage().getCompany();
        // Grouping is skipped entirely when any line is a modifier, is a discount or has a note.
        for (ReceiptItem notGroup : receiptLists) {
            if (notGroup.getReceiptItemType() == ReceiptItemType.modifier) {
                return;
            }
        }
        for (ReceiptItem notGroup : receiptLists) {
            if (notGroup.getReceiptItemType() == ReceiptItemType.discount) {
                return;
            }
        }
        for (ReceiptItem notGroup : receiptLists) {
            if (notGroup.getNote() != null) {
                return;
            }
        }

        List<ReceiptItem> groupedList = new ArrayList<>();
        while (!receiptLists.isEmpty()) {
            ReceiptItem eachItem = receiptLists.get(0);
            // Only lines with a price, an item id and a whole quantity are merged; other lines
            // pass through unchanged.
            if (eachItem.getItemPrice() != null && eachItem.getItemId() != null
                    && eachItem.getQuantity() != null && isInteger(eachItem.getQuantity())) {
                // Example: lines A(id 1, price 5, qty 1), B(id 2), C(id 1, price 5, qty 2) give
                // totalQuantity 2 for A and remove C, so the result is [A plus 2, B].
                BigDecimal totalQuantity = BigDecimal.ZERO;
                Iterator<ReceiptItem> iter = receiptLists.iterator();
                while (iter.hasNext()) {
                    ReceiptItem checkSame = iter.next();
                    // Identity check, so the head line is not counted against itself.
                    if (checkSame == eachItem) {
                        continue;
                    }
                    if (checkSame.getItemPrice() != null && checkSame.getItemId() != null
                            && checkSame.getQuantity() != null && isInteger(checkSame.getQuantity())) {
                        if (checkSame.getItemId().equals(eachItem.getItemId())) {
                            if (checkSame.getItemPrice().equals(eachItem.getItemPrice())) {
                                totalQuantity = totalQuantity.add(checkSame.getQuantity());
                                // just remove added order quantity
                                iter.remove();
                            }
                        }
                    }
                }
                // add order quantity to first item
                groupedList.add(eachItem.plusQuantity(totalQuantity, company.getTax(eachItem.getTaxId())));
            } else {
                groupedList.add(eachItem);
            }
            // Removing the head line advances the loop; its matched lines were already removed
            // through the iterator.
            receiptLists.remove(eachItem);
        }
        for (ReceiptItem item: groupedList) {
            receiptLists.add(item);
        }
    }

    /**
     * True when dropping the fraction changes nothing: 3.00 becomes 3, which compareTo treats as
     * equal, so true; 2.50 becomes 2, so false. compareTo ignores scale, which equals would not.
     */
    public static boolean isInteger(BigDecimal value) {
        return value.setScale(0, RoundingMode.DOWN).compareTo(value) == 0;
    }
}
