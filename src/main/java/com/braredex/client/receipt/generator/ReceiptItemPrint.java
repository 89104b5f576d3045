/*
 * Prints a compact item list: one line per item with quantity, name, bracketed note and attached
 * modifier names, and base price, followed by an optional discount line and a total. Amounts are
 * formatted with DisplayCurrencyFormat rather than the country print formatting used by
 * ReceiptGenerator.
 */
package com.braredex.client.receipt.generator;

import android.content.res.Resources;

import com.braredex.client.R;
import com.braredex.client.country.DisplayCurrencyFormat;
import com.braredex.client.prepare.DiscountCalc;
import com.braredex.client.print.paper.Paper;
import com.braredex.client.receipt.model.ReceiptItem;
import com.braredex.client.receipt.model.ReceiptItemType;

import java.math.BigDecimal;
import java.util.List;

public class ReceiptItemPrint
{

	public static void generateReceiptItems(Resources resources, List<ReceiptItem> receiptItems, Paper paper)
	{
		BigDecimal total = BigDecimal.ZERO;

		for (ReceiptItem value : receiptItems)
		{
			String note = "";
			if (value.getNote() != null)
			{
				note = " [" + value.getNote() + "]";
			}

			// Scans every item for modifiers whose parent id matches this item and appends each
			// one's name in brackets. The modifiers are still printed as their own lines by the
			// outer loop.
			for (ReceiptItem value2 : receiptItems)
			{
				if (value2.getReceiptItemType() == ReceiptItemType.modifier && value2.getParentReceiptItemId() != null)
				{
					if (value2.getParentReceiptItemId().equals(value.getReceiptItemId()))
					{
						note += "[" + value2.getName() + "]";
					}
				}
			}

			paper.appendText(value.getQuantity() + " x " + value.getName() + note + " " + DisplayCurrencyFormat.formatAmount(value.getBasePrice()));
			paper.appendText("\n");

			// The total is the sum of base prices of every printed line, modifiers included. The
			// discount is shown separately and not subtracted here.
			total = total.add(value.getBasePrice());
		}
		paper.appendText("\n");

		if (DiscountCalc.isAnyDiscount(receiptItems))
		{
			paper.appendText(resources.getString(R.string.discount_item) + ": " + DisplayCurrencyFormat.formatAmount(DiscountCalc.getTotalDiscount(receiptItems)));
		}
		// This newline is appended even when there is no discount line, leaving a blank line
		// before the total.
		paper.appendText("\n");

		paper.appendText(resources.getString(R.string.receipt_total) + ": " + DisplayCurrencyFormat.formatAmount(total));
		paper.appendText("\n");
	}

}
