/*
 * Works out loyalty points on receipt items from the per-item loyalty settings of the company in
 * the application's settings storage. updateGainPoints writes each item's configured points-gain
 * into the caller's list, and getSumPoints totals points times quantity into positive and negative
 * sums. suggestDiscounts spends a point budget, made of a caller-supplied amount plus that
 * positive sum, on new discount items that carry negative points. removeLoyaltyDiscounts and
 * isLoyalty filter out and detect items with nonzero points. Every method is static and no state
 * is kept between calls.
 */
package com.braredex.client.loyalty;

import android.content.Context;

import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.connector.info.Company;
import com.braredex.client.connector.info.LoyaltySettings;
import com.braredex.client.connector.info.item.Item;
import com.braredex.client.connector.info.tax.Tax;
import com.braredex.client.receipt.generator.ReceiptPrint;
import com.braredex.client.receipt.model.ReceiptItem;
import com.braredex.client.receipt.model.ReceiptItemId;
import com.braredex.client.receipt.model.ReceiptItemType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class LoyaltyCalculator {

    /**
     * Replaces entries through items.set, so the list must be mutable. Items with no item id, no
     * matching company item, no settings or a null pointsGain keep their old entry.
     */
    public static void updateGainPoints(List<ReceiptItem> items) {
        Company company = PosApplication.get().getSettingsStorage().getCompany();
        for (int i = 0; i < items.size(); i++) {
            ReceiptItem item = items.get(i);
            if (item.getItemId() == null)
                continue;

            Item itemCompany = company.getItemByItemId(item.getItemId());
            if (itemCompany == null || itemCompany.getLoyaltySettings() == null) continue;

            if (itemCompany.getLoyaltySettings().getPointsGain() != null) {
                ReceiptItem newEntry = item.updateLoyaltyPoints(itemCompany.getLoyaltySettings().getPointsGain());
                // Writing back at the same index keeps the receipt order, and the indexed loop
                // never changes the list's size.
                items.set(i, newEntry);
            }
        }
    }

    /**
     * Builds a new list and leaves the input alone. It drops only discount items whose points are
     * non-null and nonzero, and compareTo treats 0.00 as zero.
     */
    public static List<ReceiptItem> removeLoyaltyDiscounts(List<ReceiptItem> items) {
        List<ReceiptItem> updated = new ArrayList<>();
        for (ReceiptItem item : items) {
            if (item.getReceiptItemType() != ReceiptItemType.discount || item.getLoyaltyPoints() == null ||
                    item.getLoyaltyPoints().compareTo(BigDecimal.ZERO) == 0)
                updated.add(item);
        }
        return updated;
    }

    /**
     * True as soon as any item carries nonzero points, whether gained or spent; an empty list
     * gives false.
     */
    public static boolean isLoyalty(List<ReceiptItem> items) {
        for (ReceiptItem item : items) {
            if (item.getLoyaltyPoints() != null && item.getLoyaltyPoints().compareTo(BigDecimal.ZERO) != 0)
                return true;
        }
        return false;
    }

    /*
     * Creates discount items in pointsUse order (from higher values) as long as the available points cover them.
     */

    public static List<ReceiptItem> suggestDiscounts(List<ReceiptItem> items, BigDecimal loyaltyDiscountedTotal, Context context) {
        // Null pointsGain, pointsUse and discount become zero. An item is a candidate only if
        // pointsUse is above zero and the discount fraction lies in (0, 1].
        List<ReceiptItemWithLS> lsItems = new ArrayList<>();
        Company company = PosApplication.get().getSettingsStorage().getCompany();
        for (ReceiptItem item : items) {
            if (item.getItemId() == null)
                continue;

            Item itemCompany = company.getItemByItemId(item.getItemId());
            if (itemCompany == null || itemCompany.getLoyaltySettings() == null) continue;

            LoyaltySettings ls = itemCompany.getLoyaltySettings();

            BigDecimal pointsGain = ls.getPointsGain();
            BigDecimal pointsUse = ls.getPointsUse();
            BigDecimal discount = ls.getDiscount();

            pointsGain = pointsGain != null ? pointsGain : BigDecimal.ZERO;
            pointsUse = pointsUse != null ? pointsUse : BigDecimal.ZERO;
            discount = discount != null ? discount : BigDecimal.ZERO;

            // check for valid pointsUse and discount
            if (pointsUse.compareTo(BigDecimal.ZERO) > 0
                    && discount.compareTo(BigDecimal.ZERO) > 0
                    && discount.compareTo(BigDecimal.ONE) <= 0)
                lsItems.add(new ReceiptItemWithLS(item, new LoyaltySettings(pointsGain, pointsUse, discount)));
        }

        // Sorts by pointsUse, highest first, so the greedy loop below tries the costliest rewards
        // before the cheaper ones.
        Collections.sort(lsItems, (o1, o2) -> o2.loyaltySettings.getPointsUse().compareTo(o1.loyaltySettings.getPointsUse()));
        String displayName = ReceiptPrint.getCompanyResources(context).getString(R.string.loyalty_discount_item);
        // The budget adds only the positive points already on the receipt; negative points from
        // existing discounts are not taken off here.
        BigDecimal pointsSum = loyaltyDiscountedTotal.add(getSumPoints(items).getSumPlus());
        List<ReceiptItem> newDiscounts = new ArrayList<>();
        for (ReceiptItemWithLS ritem : lsItems) {
            if (pointsSum.compareTo(ritem.loyaltySettings.getPointsUse()) >= 0) {
                // Whole units only: budget 250 with pointsUse 100 gives 2, capped at the item's
                // quantity, leaving 50 for cheaper candidates further down the list.
                BigDecimal discountQuantity = pointsSum.divide(ritem.loyaltySettings.getPointsUse(), 0, RoundingMode.DOWN);
                if (discountQuantity.compareTo(ritem.receiptItem.getQuantity()) > 0)
                    discountQuantity = ritem.receiptItem.getQuantity();
                pointsSum = pointsSum.subtract(ritem.loyaltySettings.getPointsUse().multiply(discountQuantity).stripTrailingZeros());

                Tax tax = PosApplication.get().getSettingsStorage().getCompany().getTax(ritem.receiptItem.getTaxId());
                BigDecimal price = ritem.receiptItem.getItemPrice().stripTrailingZeros();
                // The per-unit discount is the fraction times the unit price, negated; for
                // example, 0.1 on a price of 20 gives -2.
                BigDecimal discountTotal = ritem.loyaltySettings.getDiscount().multiply(price).negate().stripTrailingZeros();
                // formatting
                String discountNamePrefix = displayName + " " + ritem.loyaltySettings.getDiscount().multiply(
                        new BigDecimal(100)).setScale(0, RoundingMode.DOWN).toPlainString() + "%";
                // The percent is truncated to a whole number, so a fraction of 0.125 shows as 12%,
                // and the item name follows it.
                String newName = discountNamePrefix + " " + ritem.receiptItem.getName();
                // Each discount gets a random id, the source item's tax, the computed quantity and
                // a link to the source receipt item id. Its per-unit points of -pointsUse make
                // getSumPoints count it in the minus sum.
                newDiscounts.add(ReceiptItem.createItem(ReceiptItemId.fromUUID(UUID.randomUUID()),
                        null, newName, discountTotal, discountQuantity,
                        tax,
                        null, null, ReceiptItemType.discount, null, ritem.receiptItem.getReceiptItemId()
                ).updateLoyaltyPoints(ritem.loyaltySettings.getPointsUse().negate()));
            }
        }
        // The result is not merged into items, and it is empty when no candidate fits the budget.
        return newDiscounts;
    }

    /**
     * Items with null points or quantity are skipped. Exactly-zero products fall into the minus
     * sum; for example, 5 points at quantity 3 adds 15 to plus, and -100 at quantity 2 adds -200
     * to minus.
     */
    public static SumPoints getSumPoints(List<ReceiptItem> items) {
        BigDecimal pointsSumPlus = BigDecimal.ZERO;
        BigDecimal pointsSumMinus = BigDecimal.ZERO;
        for (ReceiptItem item : items) {
            if (item.getLoyaltyPoints() == null || item.getQuantity() == null) continue;
            BigDecimal fullPoints = item.getLoyaltyPoints().multiply(item.getQuantity());
            if (fullPoints.compareTo(BigDecimal.ZERO) > 0)
                pointsSumPlus = pointsSumPlus.add(fullPoints);
            else
                pointsSumMinus = pointsSumMinus.add(fullPoints);
        }
        return new SumPoints(pointsSumPlus, pointsSumMinus);
    }

    /**
     * An immutable pair holding the positive and the non-positive point totals.
     */
    public static class SumPoints {
        private final BigDecimal sumPlus;
        private final BigDecimal sumMinus;

        public SumPoints(BigDecimal sumPlus, BigDecimal sumMinus) {
            this.sumPlus = sumPlus;
            this.sumMinus = sumMinus;
        }

        public BigDecimal getSumPlus() {
            return sumPlus;
        }

        public BigDecimal getSumMinus() {
            return sumMinus;
        }
    }

    /**
     * Pairs a receipt item with a copy of its settings that has no nulls, so the sort and the
     * spending loop can compare values directly.
     */
    private static class ReceiptItemWithLS {
        ReceiptItem receiptItem;
        LoyaltySettings loyaltySettings;

        public ReceiptItemWithLS(ReceiptItem receiptItem, LoyaltySettings loyaltySettings) {
            this.receiptItem = receiptItem;
            this.loyaltySettings = loyaltySettings;
        }
    }

}
