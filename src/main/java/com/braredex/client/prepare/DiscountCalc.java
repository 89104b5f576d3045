/*
 * Manages discount entries inside a receipt item list. A discount is a ReceiptItem of type
 * discount. One with a parent id belongs to that item, and one without a parent counts as a
 * receipt-level discount. Query methods scan the list for these two kinds, and removal methods
 * delete them through an iterator. The two dialog methods open a DiscountDialog and turn the
 * entered value into new discount entries. That value is either an amount or a number ending in %.
 * The entries get quantity one and a negated amount, are added to the caller's list, and then the
 * supplied runnable runs.
 */
package com.braredex.client.prepare;

import androidx.fragment.app.FragmentActivity;

import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.connector.info.tax.Tax;
import com.braredex.client.connector.info.tax.TaxId;
import com.braredex.client.dialog.DiscountDialog;
import com.braredex.client.receipt.model.ReceiptItem;
import com.braredex.client.receipt.model.ReceiptItemId;
import com.braredex.client.receipt.model.ReceiptItemType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class DiscountCalc {

    /**
     * Pairs a tax id with an amount; both are fixed at construction.
     */
    public static class DiscountTax {
        private final TaxId taxId;
        private final BigDecimal amount;

        public DiscountTax(TaxId taxId, BigDecimal amount) {
            this.taxId = taxId;
            this.amount = amount;
        }

        public TaxId getTaxId() {
            return taxId;
        }

        public BigDecimal getAmount() {
            return amount;
        }
    }

    public static boolean isMixedTax(List<ReceiptItem> receiptItems) {
        TaxId taxId = null;
        for (ReceiptItem receiptItem : receiptItems) {
            if (taxId == null) {
                taxId = receiptItem.getTaxId();
            } else {
                if (!receiptItem.getTaxId().equals(taxId)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * True when some discount names this item as its parent; receipt-level discounts, having no
     * parent, are never matched.
     */
    public static boolean isReceiptItemDiscounted(ReceiptItem receiptItem, List<ReceiptItem> receiptItems) {
        for (ReceiptItem discount : receiptItems) {
            if (discount.getParentReceiptItemId() != null) {
                if (discount.getReceiptItemType() == ReceiptItemType.discount) {
                    if (discount.getParentReceiptItemId().equals(receiptItem.getReceiptItemId())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same search as isReceiptItemDiscounted, but returns the first matching discount, or null
     * when the item has none.
     */
    public static ReceiptItem getReceiptItemDiscounted(ReceiptItem receiptItem, List<ReceiptItem> receiptItems) {
        for (ReceiptItem discount : receiptItems) {
            if (discount.getParentReceiptItemId() != null) {
                if (discount.getReceiptItemType() == ReceiptItemType.discount) {
                    if (discount.getParentReceiptItemId().equals(receiptItem.getReceiptItemId())) {
                        return discount;
                    }
                }
            }
        }
        return null;
    }

    /**
     * True when the list holds a discount without a parent, that is, a receipt-level discount.
     */
    public static boolean isReceiptDiscount(List<ReceiptItem> receiptItems) {
        for (ReceiptItem receiptItem : receiptItems) {
            if (receiptItem.getParentReceiptItemId() == null) {
                if (receiptItem.getReceiptItemType() == ReceiptItemType.discount) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isAnyDiscount(List<ReceiptItem> receiptItems) {
        for (ReceiptItem receiptItem : receiptItems) {
            if (receiptItem.getReceiptItemType() == ReceiptItemType.discount) {
                return true;
            }
        }
        return false;
    }
    /**
     * Counts item-level and receipt-level discounts alike.
     */
    public static int numDiscounts(List<ReceiptItem> receiptItems) {
        int ret = 0;
        for (ReceiptItem receiptItem : receiptItems) {
            if (receiptItem.getReceiptItemType() == ReceiptItemType.discount) {
                ret++;
            }
        }
        return ret;
    }
    /**
     * Removes only the first discount whose parent is the given item, then stops, so any further
     * discounts for that item stay. The iterator is needed because removing through the list
     * inside a for-each would throw ConcurrentModificationException.
     */
    public static void removeDiscountForItemIfExists(ReceiptItem receiptItem, List<ReceiptItem> receiptItems) {
        Iterator<ReceiptItem> iterator = receiptItems.iterator();
        while (iterator.hasNext()) {
            ReceiptItem discount = iterator.next();
            if (discount.getReceiptItemType() == ReceiptItemType.discount) {
                if (discount.getParentReceiptItemId() != null) { //item discount
                    if (discount.getParentReceiptItemId().equals(receiptItem.getReceiptItemId())) {
                        iterator.remove();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Removes at most one receipt-level discount, the first one found.
     */
    public static void removeDiscountWithoutItemIfExists(List<ReceiptItem> receiptItems) {
        Iterator<ReceiptItem> iterator = receiptItems.iterator();
        while (iterator.hasNext()) {
            ReceiptItem discount = iterator.next();
            if (discount.getReceiptItemType() == ReceiptItemType.discount) {
                if (discount.getParentReceiptItemId() == null) {
                    iterator.remove();
                    break;
                }
            }
        }
    }

    /**
     * Removes every discount entry, item-level and receipt-level, and leaves all other items in
     * order.
     */
    public static void removeDiscounts(List<ReceiptItem> receiptItems) {
        Iterator<ReceiptItem> iterator = receiptItems.iterator();
        while (iterator.hasNext()) {
            ReceiptItem discount = iterator.next();
            if (discount.getReceiptItemType() == ReceiptItemType.discount) {
                iterator.remove();
            }
        }
    }

    /**
     * Removes discounts carrying loyalty points. compareTo is used so a zero of any scale (0 or
     * 0.00) keeps the discount, and a null value keeps it too.
     */
    public static void removeLoyaltyDiscounts(List<ReceiptItem> receiptItems) {
        Iterator<ReceiptItem> iterator = receiptItems.iterator();
        while (iterator.hasNext()) {
            ReceiptItem discount = iterator.next();
            if (discount.getReceiptItemType() == ReceiptItemType.discount) {
                if (discount.getLoyaltyPoints() != null) {
                    if (discount.getLoyaltyPoints().compareTo(BigDecimal.ZERO) != 0) {
                        iterator.remove();
                    }
                }
            }
        }
    }


    /**
     * Allowed only while no receipt-level discount exists and at least one calculator or selected
     * item has no item discount yet. An empty list gives false, and items of other types never
     * make a discount allowed.
     */
    public static boolean isDiscountAllowed(List<ReceiptItem> receiptItems) {
        if (!isReceiptDiscount(receiptItems)) {
            for (ReceiptItem receiptItem : receiptItems) {
                if (receiptItem.getReceiptItemType() == ReceiptItemType.calculator || receiptItem.getReceiptItemType() == ReceiptItemType.selected) {
                    if (!isReceiptItemDiscounted(receiptItem, receiptItems)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static void showDiscountDialogForItem(ReceiptItem receiptItem, List<ReceiptItem> receiptItems, FragmentActivity activity, Runnable runnable) {

        BigDecimal subTotalPrice = receiptItem.getBasePrice();

        DiscountDialog discountDialog = DiscountDialog.create(subTotalPrice, new BigDecimal("100"), true);
        discountDialog.setOnEnterNumber(discountString -> {
            Tax tax = PosApplication.get().getSettingsStorage().getCompany().getTax(receiptItem.getTaxId());

            BigDecimal discountAmount;

            String newName = activity.getString(R.string.discount_item);
            // A trailing % means a share of the item's base price: the rate is divided by 100 to
            // four decimals, rounding down, then multiplied and negated. For example, "10%" on
            // 25.00 gives 0.1000 × 25.00 = 2.500000, which becomes -2.5 after stripping zeros. A
            // plain number such as "5" becomes -5.
            if (discountString.endsWith("%")) {
                String firstDiscount = discountString.substring(0, discountString.length() - 1);
                discountAmount = new BigDecimal(firstDiscount)
                        .divide(new BigDecimal("100"), 4, RoundingMode.DOWN)
                        .multiply(subTotalPrice).negate().stripTrailingZeros();
                newName += " " + firstDiscount + "%";
            } else {
                discountAmount = new BigDecimal(discountString).negate();
            }
            newName += " " + receiptItem.getName();

            // The discount gets a random id, quantity one, the item's tax and the item as parent,
            // so isReceiptItemDiscounted and removeDiscountForItemIfExists can find it.
            receiptItems.add(ReceiptItem.createItem(ReceiptItemId.fromUUID(UUID.randomUUID()), null, newName, discountAmount, BigDecimal.ONE, tax, null, null, ReceiptItemType.discount, null, receiptItem.getReceiptItemId()));

            // The runnable runs only after the entry is added, so the caller sees the updated
            // list.
            runnable.run();
        });
        discountDialog.show(activity);

    }


    /**
     * Sums the base prices of all discounts. Discounts created in this class are negative, so for
     * them the result is zero or below.
     */
    public static BigDecimal getTotalDiscount(List<ReceiptItem> receiptItems) {
        BigDecimal sum = BigDecimal.ZERO;
        for (ReceiptItem receiptItem : receiptItems) {
            if (receiptItem.getReceiptItemType() == ReceiptItemType.discount) {
                sum = sum.add(receiptItem.getBasePrice());
            }
        }
        return sum;
    }

    public static void showDiscountDialogForReceipt(List<ReceiptItem> receiptItems, FragmentActivity activity, Runnable runnable) {
        // The subtotal sums the base prices of every entry, so existing negative discounts lower
        // it.
        BigDecimal subTotalPrice = BigDecimal.ZERO;
        for (ReceiptItem receiptItem : receiptItems) {
            subTotalPrice = subTotalPrice.add(receiptItem.getBasePrice());
        }

        DiscountDialog discountDialog = DiscountDialog.create(subTotalPrice, new BigDecimal(100), true);
        discountDialog.setOnEnterNumber(discountString -> {
            String newName = activity.getString(R.string.discount_item);
            // In percentage mode, each non-discount item gets its own discount: the rate times
            // that item's base price, computed as in the item dialog. Entries are collected in
            // toAdd and appended after the loop, because adding to receiptItems while iterating it
            // would throw ConcurrentModificationException.
            if (discountString.endsWith("%")) {
                String chunk1 = discountString.substring(0, discountString.length() - 1);
                List<ReceiptItem> toAdd = new ArrayList<>();
                for (ReceiptItem receiptItem : receiptItems) {
                    if (receiptItem.getReceiptItemType() != ReceiptItemType.discount) {
                        String newName2 = newName + " " + chunk1 + "% " + receiptItem.getName();
                        BigDecimal discAmount = new BigDecimal(chunk1)
                                .divide(new BigDecimal("100"), 4, RoundingMode.DOWN)
                                .multiply(receiptItem.getBasePrice())
                                .negate().stripTrailingZeros();
                        Tax tax = PosApplication.get().getSettingsStorage().getCompany().getTax(receiptItem.getTaxId());
                        toAdd.add(ReceiptItem.createItem(ReceiptItemId.fromUUID(UUID.randomUUID()), null, newName2, discAmount, BigDecimal.ONE, tax, null, null, ReceiptItemType.discount, null, receiptItem.getReceiptItemId()));
                    }
                }
                receiptItems.addAll(toAdd);
            } else {
                // In amount mode, the amount is spread from the highest priceToPay down, since the
                // ascending sort is walked from the end. Each item takes up to its base price
                // until the remainder fits. For 30 over items with base prices 20 and 15 in that
                // order, the first gets -20 and the remaining 10 fits the second, which gets -10,
                // and the loop stops. Any amount beyond all base prices together is left
                // unassigned.
                BigDecimal decDiscount = new BigDecimal(discountString);
                // A copy without discounts is walked, so discounts are never discounted themselves
                // and receiptItems can grow inside the loop.
                List<ReceiptItem> receiptItemsWithoutDiscounts = new ArrayList<>(receiptItems);
                removeDiscounts(receiptItemsWithoutDiscounts);
                Collections.sort(receiptItemsWithoutDiscounts, (o1, o2) -> o1.getPriceToPay().compareTo(o2.getPriceToPay()));

                for (int i=receiptItemsWithoutDiscounts.size()-1; i>=0; i--) {
                    ReceiptItem receiptItem = receiptItemsWithoutDiscounts.get(i);
                    Tax tax = PosApplication.get().getSettingsStorage().getCompany().getTax(receiptItem.getTaxId());

                    String newName2 = newName + " " + receiptItem.getName();
                    if (decDiscount.compareTo(receiptItem.getBasePrice()) <= 0) {
                        receiptItems.add(ReceiptItem.createItem(ReceiptItemId.fromUUID(UUID.randomUUID()), null, newName2, decDiscount.negate(), BigDecimal.ONE, tax, null, null, ReceiptItemType.discount, null, receiptItem.getReceiptItemId()));
                        break;
                   } else {
                        decDiscount = decDiscount.subtract(receiptItem.getBasePrice());
                        receiptItems.add(ReceiptItem.createItem(ReceiptItemId.fromUUID(UUID.randomUUID()), null, newName2, receiptItem.getBasePrice().negate(), BigDecimal.ONE, tax, null, null, ReceiptItemType.discount, null, receiptItem.getReceiptItemId()));
                    }
                }
            }
            runnable.run();
        });
        discountDialog.show(activity);
    }
}
