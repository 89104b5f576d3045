/*
 * Builds the loyalty section of a printed receipt, or returns null when there is nothing to show.
 * A section appears only for a receipt with a buyer whose items count as loyalty items or whose
 * points balance is nonzero. It lists each item that earns points, the total points spent, the
 * total discount and the current balance. The country's print formatters format every value.
 */
package com.braredex.client.receipt.generator;

import android.content.res.Resources;

import com.braredex.client.R;
import com.braredex.client.country.CountryService;
import com.braredex.client.loyalty.LoyaltyCalculator;
import com.braredex.client.receipt.model.Receipt;
import com.braredex.client.receipt.model.ReceiptItem;
import com.braredex.client.receipt.model.ReceiptItemType;

import java.math.BigDecimal;
import java.util.List;

public class LoyaltyGenerator {

    public static String generateLoyalty(Receipt receipt, List<ReceiptItem> items, Resources res) {
        // A null or zero balance counts as no points, so such a receipt needs loyalty items to get
        // a section.
        boolean hasActualPoints = ((receipt.getActualLoyaltyPoints() != null)
                && (receipt.getActualLoyaltyPoints().compareTo(BigDecimal.ZERO) != 0));
        if ((receipt.getBuyer() != null) && (LoyaltyCalculator.isLoyalty(items) || hasActualPoints)) {
            StringBuilder sb = new StringBuilder();

            BigDecimal loyaltyUsed = BigDecimal.ZERO;
            BigDecimal discountReceived = BigDecimal.ZERO;
            for (ReceiptItem item : items) {
                BigDecimal loyaltyPoints = item.getLoyaltyPoints();
                if (loyaltyPoints != null
                        && loyaltyPoints.compareTo(BigDecimal.ZERO) > 0) {
                    sb.append(item.getName());
                    sb.append(" : ");
                    // Points are stored per unit; 5 points with quantity 3 gives 15, printed as
                    // "Coffee : +15".
                    BigDecimal itemPoints = loyaltyPoints.multiply(item.getQuantity());
                    // The plus appears only when the product is positive, so a negative quantity
                    // prints without it.
                    sb.append((itemPoints.compareTo(BigDecimal.ZERO) > 0) ? "+" : "");
                    // stripTrailingZeros turns 15.00 into 15 before formatting.
                    sb.append(formatNumber(itemPoints.stripTrailingZeros()));
                    sb.append("\n");
                }

                if (loyaltyPoints != null
                        && loyaltyPoints.compareTo(BigDecimal.ZERO) < 0) {
                    // Negative points are summed as spent: -100 with quantity 2 adds -200.
                    loyaltyUsed = loyaltyUsed.add(loyaltyPoints.multiply(item.getQuantity()));
                }

                if (item.getReceiptItemType() == ReceiptItemType.discount) {
                    // Base prices of discount items are summed. The line below prints only when
                    // the sum is negative and shows it negated, so -50 prints as 50.
                    discountReceived = discountReceived.add(item.getBasePrice());
                }
            }

            if (loyaltyUsed.compareTo(BigDecimal.ZERO) < 0) {
                sb.append(res.getString(R.string.receipt_loyalty_use));
                sb.append(": ");
                sb.append(formatNumber(loyaltyUsed.stripTrailingZeros()));
                sb.append("\n");
            }

            if (discountReceived.compareTo(BigDecimal.ZERO) < 0) {
                sb.append(res.getString(R.string.receipt_loyalty_discount_total));
                sb.append(": ");
                sb.append(formatAmount(discountReceived.negate()));
                sb.append("\n");
            }

            // Printed whenever the balance is set, so a zero balance still prints when loyalty
            // items opened the section.
            if (receipt.getActualLoyaltyPoints() != null) {
                sb.append(res.getString(R.string.receipt_loyalty_actual_points));
                sb.append(": ");
                sb.append(formatNumber(receipt.getActualLoyaltyPoints().stripTrailingZeros()));
                sb.append("\n");
            }

            // Ends the section with a blank line.
            sb.append("\n");
            return sb.toString();
        }

        return null;
    }

    private static String formatNumber(BigDecimal number) {
        return CountryService.getInstance().findCountry().formatPrintNumber(number);
    }

    private static String formatAmount(BigDecimal amount) {
        return CountryService.getInstance().findCountry().formatPrintAmount(amount);
    }
}
