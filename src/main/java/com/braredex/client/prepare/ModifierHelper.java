/*
 * Keeps modifier entries consistent with the items they attach to through their parent id. The
 * methods drop orphaned modifiers, copy or count them, set their quantity from the parent, and
 * move a share of them to another parent when quantity moves between item lists. Taxes for every
 * quantity change come from the company in the application's settings storage.
 */
package com.braredex.client.prepare;

import com.braredex.client.PosApplication;
import com.braredex.client.connector.info.Company;
import com.braredex.client.receipt.model.ReceiptItem;
import com.braredex.client.receipt.model.ReceiptItemId;
import com.braredex.client.receipt.model.ReceiptItemType;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;

public class ModifierHelper {
    /**
     * A modifier is kept only when some entry in the same list has an id equal to its parent id.
     * The inner for-each only reads the list, and removal goes through the outer iterator, so no
     * ConcurrentModificationException arises.
     */
    public static void removeModifiersWithoutParent(List<ReceiptItem> receiptItems) {
        Iterator<ReceiptItem> iterator = receiptItems.iterator();
        while (iterator.hasNext()) {
            ReceiptItem modifier = iterator.next();
            if (modifier.getReceiptItemType() == ReceiptItemType.modifier) {
                boolean found = false;
                for (ReceiptItem parent : receiptItems) {
                    if (parent.getReceiptItemId().equals(modifier.getParentReceiptItemId())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Appends the same modifier objects, not copies, to target; source is unchanged and
     * non-modifiers are skipped.
     */
    public static void copyModifiers(List<ReceiptItem> source, List<ReceiptItem> target) {
        for (ReceiptItem copyFrom : source) {
            if (copyFrom.getReceiptItemType() == ReceiptItemType.modifier) {
                target.add(copyFrom);
            }
        }
    }

    public static int getModifiersCount(List<ReceiptItem> source) {
        int ret = 0;
        for (ReceiptItem copyFrom : source) {
            if (copyFrom.getReceiptItemType() == ReceiptItemType.modifier) {
                ret++;
            }
        }
        return ret;
    }

    /**
     * Sets each modifier of the given parent to the given quantity, recomputed with the modifier's
     * own tax, replacing it at the same index. Every modifier in the list needs a non-null parent
     * id, because equals is called on it.
     */
    public static void updateQuantityForModifiers(ReceiptItemId receiptItemId, BigDecimal quantity, List<ReceiptItem> receiptItems) {
        for (int i=0; i<receiptItems.size(); i++) {
            ReceiptItem receiptItem = receiptItems.get(i);
            if (receiptItem.getReceiptItemType() == ReceiptItemType.modifier) {
                if (receiptItem.getParentReceiptItemId().equals(receiptItemId)) {
                    receiptItems.set(i, receiptItem.updateQuantity(quantity, PosApplication.get().getSettingsStorage().getCompany().getTax(receiptItem.getTaxId())));
                }
            }
        }
    }

    /**
     * For each modifier of receiptFrom, its copyToZero result is re-parented to receiptTo, raised
     * by quantityToMove and added to newReceiptItems. The original in oldReceiptItems is lowered
     * by the same amount. For example, a modifier at 3 with quantityToMove 1 keeps 2, while moving
     * 3 leaves 0 and the entry is then dropped.
     */
    public static void moveModifiers(List<ReceiptItem> oldReceiptItems, List<ReceiptItem> newReceiptItems, ReceiptItem receiptFrom, ReceiptItem receiptTo, BigDecimal quantityToMove) {
        final Company company = PosApplication.get().getSettingsStorage().getCompany();

        for (int i = 0; i< oldReceiptItems.size(); i++) {
            ReceiptItem modifier = oldReceiptItems.get(i);
            if (modifier.getReceiptItemType() == ReceiptItemType.modifier) {
                if (receiptFrom.getReceiptItemId().equals(modifier.getParentReceiptItemId())) {
                    // Each modifier moves the same quantity as its parent, whatever the modifier's
                    // own quantity is.
                    BigDecimal modifierQuantity = quantityToMove;
                    ReceiptItem newModifier = modifier.copyToZero(company.getTax(modifier.getTaxId()))
                            .changeParent(receiptTo.getReceiptItemId())
                            .plusQuantity(modifierQuantity, company.getTax(modifier.getTaxId()));
                    oldReceiptItems.set(i, modifier.plusQuantity(modifierQuantity.negate(), company.getTax(modifier.getTaxId())));
                    newReceiptItems.add(newModifier);
                }
            }
        }

        //remove 0 quantity
        Iterator<ReceiptItem> iterator = oldReceiptItems.iterator();
        // Cleanup runs only after the indexed loop, so the set() calls above never shift indices.
        // It also drops any other modifier already at zero, not only those of receiptFrom, and
        // compareTo treats 0.00 as zero.
        while (iterator.hasNext()) {
            ReceiptItem receiptItem = iterator.next();
            if (receiptItem.getReceiptItemType() == ReceiptItemType.modifier) {
                if (receiptItem.getQuantity().compareTo(BigDecimal.ZERO) == 0) {
                    iterator.remove();
                }
            }
        }
    }

}
