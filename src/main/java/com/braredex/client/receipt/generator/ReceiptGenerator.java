/*
 * Lays out a full receipt on a Paper by appending text and print commands in a fixed top-to-bottom
 * order: logo, validity and duplicate notices, headers, seller and buyer, dates, numbering or
 * fiscal data, the item table, tax summary, total, payment details, note, loyalty and footers. The
 * public generate method drives the whole layout and hands the item table and the two tax-summary
 * styles to private helpers. Each helper first builds parallel string lists and then pads every
 * column to the longest entry found by findMax. formatAmount, formatNumber and both formatDate
 * overloads delegate to the country returned by CountryService, so the output follows the active
 * country and fiscal mode.
 */
package com.braredex.client.receipt.generator;

import android.content.Context;
import android.content.res.Resources;

import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.connector.info.Company;
import com.braredex.client.connector.info.FiscalMode;
import com.braredex.client.connector.info.tax.Tax;
import com.braredex.client.connector.info.tax.TaxType;
import com.braredex.client.country.CountryService;
import com.braredex.client.country.impl.AustraliaNewZealandCountry;
import com.braredex.client.country.impl.TaxCheckUtil;
import com.braredex.client.country.impl.cz.CzechiaCountry;
import com.braredex.client.dialog.CashUtil;
import com.braredex.client.prepare.DiscountCalc;
import com.braredex.client.print.PrintUtil;
import com.braredex.client.print.paper.Paper;
import com.braredex.client.print.paper.command.CenterCommand;
import com.braredex.client.print.paper.command.FontSize;
import com.braredex.client.print.paper.command.ModernCommand;
import com.braredex.client.print.paper.command.SeparatorCommand;
import com.braredex.client.print.paper.command.TextCommand;
import com.braredex.client.receipt.fiscal.Fiscal;
import com.braredex.client.receipt.model.PaymentType;
import com.braredex.client.receipt.model.Receipt;
import com.braredex.client.receipt.model.ReceiptItem;
import com.braredex.client.receipt.model.ReceiptValidity;
import com.braredex.client.receipt.model.RoundUtil;
import com.braredex.client.settings.SettingsStorage;
import com.braredex.client.settings.print.PrintStorage;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;

public class ReceiptGenerator
{
	/**
	 * Turns a fractional tax rate into a displayed percentage, for example 0.21 times 100 gives 21
	 * before the "%" is appended.
	 */
	private static final BigDecimal HUNDRED = new BigDecimal("100");

	private Context context;
	private int width;
	private SettingsStorage settingsStorage;
	private Resources resources;

	public ReceiptGenerator(Context context, Resources resources, int width)
	{
		this.context = context;
		this.resources = resources;
		// The storage reference is captured once here, but generateItems asks it for the company
		// again for every item, so company data is read at print time.
		settingsStorage = PosApplication.get().getSettingsStorage();
		this.width = width;
	}

	/**
	 * The prewiev flag only decides whether the duplicate notice can appear. Everything else
	 * depends on the receipt, its validity, the fiscal mode and the active country.
	 */
	public void generate(Paper paper, Receipt receipt, boolean prewiev)
	{
		// Only unnumbered and deleted receipts get a notice, but every non-valid receipt also
		// skips the computed header, the tax-included date line and the tax summaries further
		// down.
		boolean isValid = receipt.getValidity() == ReceiptValidity.valid;
		boolean isSe = Fiscal.getFiscalMode() == FiscalMode.se;

		paper.appendLogo(true);

		if (!isValid)
		{
			if (receipt.getValidity() == ReceiptValidity.unnumbered)
			{
				paper.appendText(context.getResources().getString(R.string.receipt_not_valid));
				paper.appendText("\n");
			}
			if (receipt.getValidity() == ReceiptValidity.deleted)
			{
				paper.appendText(context.getResources().getString(R.string.receipt_deleted));
				paper.appendText("\n");
			}
		}

		// The duplicate marker needs all three conditions: fiscal mode se, the prewiev flag, and a
		// print count above zero, meaning the receipt has been printed before.
		if (isSe && prewiev && receipt.getPrintNum() > 0)
		{
			paper.append(new TextCommand(context.getResources().getString(R.string.receipt_duplicated), false, FontSize.S2));
			paper.appendText("\n");
		}

		// Records whether any header block was printed, so that exactly one blank line separates
		// it from what follows. With no header at all, no extra line is added.
		boolean finished = false;
		if (receipt.getHeader() != null)
		{
			paper.appendText(receipt.getHeader());
			paper.appendText("\n");
			finished = true;
		}

		if (isValid)
		{
			String headerTxt = CountryService.getInstance().getReceiptComputedHeader(receipt);
			if (!headerTxt.isEmpty())
			{
				// The computed header is word-wrapped to the printer's character width, and each
				// wrapped line is appended as bold normal-size text on its own line.
				for (String s : PrintUtil.formatWords(headerTxt, PrintStorage.getInstance(context).getCharactersWidth()))
				{
					paper.append(new TextCommand(s, true, FontSize.NORMAL));
					paper.appendText("\n");
				}
				finished = true;
			}
		}

		if (finished)
		{
			paper.appendText("\n");
		}

		if (receipt.getSeller() != null)
		{
			// The "Seller:" label is printed only when a buyer block follows, so the two blocks
			// can be told apart. A seller on its own prints without a label.
			if (receipt.getBuyer() != null)
			{
				paper.append(new TextCommand(resources.getString(R.string.receipt_seller) + ":\n", true, FontSize.NORMAL));
			}
			paper.appendText(receipt.getSeller());
			paper.appendText("\n\n");
		}

		if (receipt.getBuyer() != null)
		{
			paper.append(new TextCommand(resources.getString(R.string.receipt_buyer) + ":\n", true, FontSize.NORMAL));
			paper.appendText(receipt.getBuyer());
			paper.appendText("\n\n");
		}

		paper.appendText(resources.getString(R.string.receipt_date));
		paper.appendText(": ");
		paper.appendText(formatDate(receipt.getDateTime()));
		paper.appendText("\n");

		// This extra date line is added only for valid receipts in Czechia that contain at least
		// one item whose tax is included in the price. It uses only the date part of the receipt
		// timestamp.
		if (isValid && CountryService.getInstance().findCountry() instanceof CzechiaCountry /* DUZP */ && TaxCheckUtil.isTaxPresent(receipt.getItems(), TaxType.INCLUDED_IN_PRICE))
		{
			paper.appendText("Datum zdan. plnění: ");
			paper.appendText(formatDate(receipt.getDateTime().toLocalDate()));
			paper.appendText("\n");
		}

		// Without a fiscal mode the receipt number and cash register are printed here. In any
		// fiscal mode the whole block comes from Fiscal.generateFiscalInfo instead.
		if (Fiscal.getFiscalMode() == FiscalMode.none)
		{
			paper.appendText(resources.getString(R.string.receipt_number));
			paper.appendText(": ");
			paper.appendText(receipt.getReceiptNumber());
			paper.appendText("\n");

			paper.appendText(resources.getString(R.string.receipt_cash_register));
			paper.appendText(": ");
			paper.appendText(receipt.getCashRegister());
			paper.appendText("\n");
		}
		else
		{
			paper.appendText(Fiscal.generateFiscalInfo(receipt, resources));
		}

		if (receipt.getBillName() != null)
		{
			paper.appendText(resources.getString(R.string.bill));
			paper.appendText(": ");
			paper.appendText(receipt.getBillName());
			paper.appendText("\n");
		}

		List<ReceiptItem> receiptItems = receipt.getItems();

		paper.appendText("\n");
		generateItems(paper, receiptItems);
		paper.appendText("\n");

		// Chooses how the total is drawn. It stays true for invalid receipts and when there are no
		// sales-tax lines. The Australia/New Zealand block and a printed sales-tax table set it to
		// false, and then the total is appended wrapped in ModernCommand.
		boolean simpleTotal = true;
		if (isValid)
		{
			// For Australia/New Zealand the rounding, a centred total and the GST sum are printed
			// inside this block, between two separators.
			if (CountryService.getInstance().findCountry() instanceof AustraliaNewZealandCountry)
			{
				if (RoundUtil.isShowRounding(receipt))
				{
					paper.appendText(resources.getString(R.string.receipt_rounding) + " " + formatAmount(receipt.getRounding()) + "\n");
				}
				paper.appendSeparator();
				paper.append(new CenterCommand(new TextCommand(resources.getString(R.string.receipt_total) + "\n", false, FontSize.NORMAL)));
				paper.append(new CenterCommand(new TextCommand(formatAmount(receipt.getAmount()) + "\n", true, FontSize.S2)));
				paper.appendText("\n");
				// Adds up every non-null item tax value, for example 0.91 plus 1.82 gives 2.73.
				// When the sum is zero the GST line is left out.
				BigDecimal gstTotal = BigDecimal.ZERO;
				for (ReceiptItem item : receiptItems)
				{
					if (item.getTaxValue() != null)
					{
						gstTotal = gstTotal.add(item.getTaxValue());
					}
				}
				if (gstTotal.compareTo(BigDecimal.ZERO) != 0)
				{
					paper.appendText("GST included in Total: ");
					paper.appendText(formatAmount(gstTotal));
					paper.appendText("\n");
				}
				paper.appendSeparator();
				simpleTotal = false;
			}
			else
			{
				// Both summaries run. The VAT table prints only if some item's company tax is
				// included in the price, and only the sales-tax table's return value decides the
				// total style.
				generateTaxSummaryVAT(paper, receiptItems);
				simpleTotal = generateTaxSummarySalesTax(paper, receipt, receiptItems);
			}
		}

		paper.appendText("\n");

		// The discount sum is printed only when DiscountCalc counts more than one discount.
		if (DiscountCalc.numDiscounts(receipt.getItems()) > 1)
		{
			paper.appendText(resources.getString(R.string.discount_item));
			paper.appendText(": ");
			paper.appendText(formatAmount(DiscountCalc.getTotalDiscount(receipt.getItems())));
			paper.appendText("\n");
		}

		if (simpleTotal)
		{
			// Rounding is shown here only for the simple total. The Australia/New Zealand path and
			// the sales-tax table print their own rounding row.
			if (RoundUtil.isShowRounding(receipt))
			{
				paper.appendText(resources.getString(R.string.receipt_rounding) + " " + formatAmount(receipt.getRounding()) + "\n");
			}
			paper.appendSeparator();
			paper.append(new CenterCommand(new TextCommand(resources.getString(R.string.receipt_total) + "\n", false, FontSize.S2)));
			paper.append(new CenterCommand(new TextCommand(formatAmount(receipt.getAmount()) + "\n", true, FontSize.S2)));
			paper.appendSeparator();
		}
		else
		{
			paper.append(new ModernCommand(new CenterCommand(new TextCommand(resources.getString(R.string.receipt_total) + "\n", false, FontSize.S2))));
			paper.append(new ModernCommand(new CenterCommand(new TextCommand(formatAmount(receipt.getAmount()) + "\n", true, FontSize.S2))));
			paper.append(new ModernCommand(new SeparatorCommand()));
		}

		if (receipt.getPaymentType() == PaymentType.CASH)
		{
			// When the amount received is zero, the whole cash block is skipped, including the
			// change line.
			if (receipt.getAmountReceived().compareTo(BigDecimal.ZERO) != 0)
			{
				paper.appendText(resources.getString(R.string.receipt_cash_payment) + ".\n");
				// For a foreign currency the received amount is shown in that currency together
				// with the rate, in the form "1 <received code> = <rate> <receipt code>". The
				// change is still computed from the amount and the amount received.
				if (receipt.getReceivedExchangeRate() != null)
				{
					paper.appendText(resources.getString(R.string.receipt_received) + ": " + CashUtil.formatPrintAmount(receipt.getReceivedAmountInCurrency(), receipt.getReceivedCurrency()) + "\n");
					paper.appendText("Exchange rate: 1 " + receipt.getReceivedCurrency().getCurrencyCode() + " = " + receipt.getReceivedExchangeRate() + " " + receipt.getCurrency().getCurrencyCode() + "\n");
				}
				else
				{
					paper.appendText(resources.getString(R.string.receipt_received) + ": " + formatAmount(receipt.getAmountReceived()) + "\n");
				}
				paper.appendText(resources.getString(R.string.receipt_return) + ": " + formatAmount(CashUtil.calculateReturned(receipt.getAmount(), receipt.getAmountReceived())) + "\n");
				paper.appendText("\n");
			}
		}
		else if (receipt.getPaymentType() == PaymentType.CARD)
		{
			paper.appendText(resources.getString(R.string.receipt_card_payment) + ".\n");
			paper.appendText("\n");
		}
		else if (receipt.getPaymentType() == PaymentType.BANK)
		{
			paper.appendText(resources.getString(R.string.receipt_bank_payment) + ".\n");
			if (receipt.getBankAccount() != null)
			{
				paper.appendText(receipt.getBankAccount());
				paper.appendText("\n");
				// The country provides the QR title. A null title means neither the title nor the
				// bank QR code is appended, although the account line is still printed.
				String bankQRCodeTitle = CountryService.getInstance().findCountry().generateBankQRCodeTitle(receipt);
				if (bankQRCodeTitle != null)
				{
					paper.appendText(bankQRCodeTitle);
					paper.appendText("\n");

					paper.appendBankQRCode(receipt);
				}

			}

			paper.appendText("\n");
		}
		else
		{
			// Every other payment type prints the text from its own receipt resource id.
			paper.appendText(resources.getString(receipt.getPaymentType().getReceiptResourceId()) + ".\n");
			paper.appendText("\n");
		}

		if (receipt.getNote() != null)
		{
			paper.appendText(receipt.getNote());
			paper.appendText("\n");
		}

		// The loyalty section, with its bold heading, appears only when LoyaltyGenerator returns
		// non-null text.
		String loyaltyTitle = LoyaltyGenerator.generateLoyalty(receipt, receiptItems, resources);
		if (loyaltyTitle != null)
		{
			paper.append(new TextCommand(resources.getString(R.string.receipt_loyalty), true, FontSize.NORMAL));
			paper.appendText("\n");

			paper.appendText(loyaltyTitle);
			paper.appendText("\n");
		}

		// The computed footer is checked for every receipt, whether valid or not, and is printed
		// before the receipt's own footer. An empty string is skipped.
		String footerTxt = CountryService.getInstance().getReceiptComputedFooter(receipt);
		if (!footerTxt.isEmpty())
		{
			paper.appendText(footerTxt);
			paper.appendText("\n");
		}

		if (receipt.getFooter() != null)
		{
			paper.appendText(receipt.getFooter());
			paper.appendText("\n");
		}
	}

	/**
	 * Builds five parallel lists in one pass, then prints each item as a name line followed by a
	 * row of quantity, "x", unit price, net amount and tax. Index i in every list belongs to the
	 * same item, so each list must get exactly one add per item.
	 */
	private void generateItems(Paper paper, List<ReceiptItem> receiptItems)
	{
		List<String> qtyList = new ArrayList<>();
		List<String> priceList = new ArrayList<>();
		List<String> nameList = new ArrayList<>();
		List<String> itemNetList = new ArrayList<>();
		List<String> taxList = new ArrayList<>();

		for (ReceiptItem value : receiptItems)
		{
			String qty = "";
			if (value.getQuantity() != null)
			{
				qty = formatNumber(value.getQuantity());
			}
			qtyList.add(qty);
			// The qty variable is reused to hold the formatted unit price.
			qty = "";
			if (value.getItemPrice() != null)
			{
				qty = formatAmount(value.getItemPrice());
			}
			priceList.add(qty);
			String name = "";
			if (value.getName() != null)
			{
				name = value.getName();
			}
			// A non-empty item note is appended in brackets directly after the name with no space,
			// for example "Tea[no milk]".
			if (value.getNote() != null && !value.getNote().isEmpty())
			{
				name += "[" + value.getNote() + "]";
			}
			nameList.add(name);

			itemNetList.add(formatAmount(value.getBasePrice()));
			{
				String taxText = "";

				// The percentage comes from the company tax looked up by the item's tax id and is
				// shown only when that tax is included in the price. The item's own TAX_EXEMPT
				// type overrides it with a fixed label.
				Company company = settingsStorage.getCompany();
				Tax tax = company.getTax(value.getTaxId());

				TaxType taxType = tax.getTaxType();

				if (value.getTaxPercent() != null && taxType == TaxType.INCLUDED_IN_PRICE)
				{
					// A stored rate of 0.15 becomes 15 before it goes to formatNumber and gets the
					// "%" suffix.
					taxText = formatNumber(value.getTaxPercent().multiply(HUNDRED)) + "%";
				}
				if(value.getTaxType()==TaxType.TAX_EXEMPT)
				{
					taxText = "Tax Exempt";
				}
				taxList.add(taxText);
			}
		}

		// A width is zero when every entry in its list is empty. That column is then skipped, but
		// the "x" and the spaces between columns are still printed.
		int qtyW = findMax(qtyList);
		int priceW = findMax(priceList);
		int itemNetW = findMax(itemNetList);
		int taxW = findMax(taxList);

		for (int i = 0; i < receiptItems.size(); i++)
		{
			String itemNet,tax;
			// Items are separated by a blank line, with none before the first item.
			if (i != 0)
			{
				paper.appendText("\n");
			}
			paper.appendText(nameList.get(i));
			paper.appendText("\n");
			if (qtyW > 0)
			{
				// The "%Ns" format right-aligns the value to the column width, so with a width of
				// 3, "2" prints as "  2".
				paper.appendText(String.format("%" + qtyW + "s", qtyList.get(i)));
			}
			paper.appendText("x");
			if (priceW > 0)
			{
				paper.appendText(String.format("%" + priceW + "s", priceList.get(i)));
			}
			paper.appendText(" ");
			if (itemNetW > 0)
			{
				itemNet = itemNetList.get(i);
				paper.appendText(String.format("%" + itemNetW + "s", itemNet));
			}
			paper.appendText(" ");
			if (taxW > 0)
			{
				tax = taxList.get(i);
				paper.appendText(String.format("%" + taxW + "s", tax));
			}
			paper.appendText("\n");
		}
	}

	/**
	 * Lists one row per distinct tax that is included in the price, sorted by percentage. Each row
	 * shows the percentage, gross total, net total and tax total of the items with that tax id.
	 * The heading is printed only when at least one such tax exists.
	 */
	private void generateTaxSummaryVAT(Paper paper, List<ReceiptItem> receiptItems)
	{
		Company company = PosApplication.get().getSettingsStorage().getCompany();

		// Keyed by tax id, so many items sharing one tax still give a single entry.
		Map<Object, Tax> taxMap = new HashMap<>();

		for (ReceiptItem receiptItem : receiptItems)
		{
			Tax tax = company.getTax(receiptItem.getTaxId());
			if (tax.getTaxType() == TaxType.INCLUDED_IN_PRICE)
			{
				taxMap.put(receiptItem.getTaxId(), tax);
			}
		}

		List<Tax> taxList = new ArrayList<>(taxMap.values());

		// Sorts in descending order, so 21%, 12% and 0% print in that order.
		Collections.sort(taxList, (o1, o2) -> o2.getPercent().compareTo(o1.getPercent()));

		List<String> percentList = new ArrayList<>();
		List<String> amountList = new ArrayList<>();
		List<String> netList = new ArrayList<>();
		List<String> taxAmountList = new ArrayList<>();

		for (Tax tax : taxList)
		{
			BigDecimal totalAmount = BigDecimal.ZERO;
			BigDecimal netAmount = BigDecimal.ZERO;
			BigDecimal taxAmount = BigDecimal.ZERO;
			BigDecimal percent = null;
			for (ReceiptItem receiptItem : receiptItems)
			{
				if (receiptItem.getTaxId().equals(tax.getTaxId()))
				{
					totalAmount = totalAmount.add(receiptItem.getPriceToPay());
					netAmount = netAmount.add(receiptItem.getPriceWithoutTax());
					taxAmount = taxAmount.add(receiptItem.getTaxValue());
					// The printed percentage is taken from the last matching item, not from the
					// company tax record.
					percent = receiptItem.getTaxPercent();
				}
			}
			percentList.add(formatNumber(percent.multiply(new BigDecimal("100"))) + "%");
			amountList.add(formatAmount(totalAmount));
			netList.add(formatAmount(netAmount));
			taxAmountList.add(formatAmount(taxAmount));
		}

		int percentW = findMax(percentList);
		int amountW = findMax(amountList);
		int netW = findMax(netList);
		int taxAmountW = findMax(taxAmountList);

		if (taxList.size() > 0)
		{
			paper.appendText(resources.getString(R.string.receipt_vat_info));
			paper.appendText("\n");
		}

		for (int i = 0; i < percentList.size(); i++)
		{
			if (percentW > 0)
			{
				// The percentage column is left-aligned with "%-Ns", while the three amount
				// columns are right-aligned.
				paper.appendText(String.format("%-" + percentW + "s", percentList.get(i)));
			}
			paper.appendText(" ");
			if (amountW > 0)
			{
				paper.appendText(String.format("%" + amountW + "s", amountList.get(i)));
			}
			paper.appendText(" ");
			if (netW > 0)
			{
				paper.appendText(String.format("%" + netW + "s", netList.get(i)));
			}
			paper.appendText(" ");
			if (taxAmountW > 0)
			{
				paper.appendText(String.format("%" + taxAmountW + "s", taxAmountList.get(i)));
			}
			paper.appendText("\n");
		}
	}

	/**
	 * Returns true when the helper yields no sales-tax lines, telling the caller to print the
	 * simple total. Otherwise it prints a two-column table of subtotal, each tax line, optional
	 * rounding and total between separators, and returns false.
	 */
	private boolean generateTaxSummarySalesTax(Paper paper, Receipt receipt, List<ReceiptItem> receiptItems)
	{
		List<TaxGeneratorHelper.TaxLine> taxLines = new TaxGeneratorHelper().processSalesTaxLines(receiptItems);
		if (taxLines.size() > 0)
		{
			List<String> totalTexts = new ArrayList<>();
			List<String> amountTexts = new ArrayList<>();
			BigDecimal subTotal = BigDecimal.ZERO;
			// The subtotal is the sum of every item's base price, for example 10.00 and 5.00 give
			// 15.00.
			for (ReceiptItem receiptItem : receiptItems)
			{
				subTotal = subTotal.add(receiptItem.getBasePrice());
			}
			totalTexts.add(resources.getString(R.string.receipt_sub_total) + ":");
			amountTexts.add(formatAmount(subTotal));
			for (TaxGeneratorHelper.TaxLine taxLine : taxLines)
			{
				BigDecimal totalTax = taxLine.getTotalTax();
				totalTexts.add(taxLine.getTaxTitle() + ":");
				amountTexts.add(formatAmount(totalTax));
			}
			if (RoundUtil.isShowRounding(receipt))
			{
				totalTexts.add(resources.getString(R.string.receipt_rounding) + ":");
				amountTexts.add(formatAmount(receipt.getRounding()));
			}
			totalTexts.add(resources.getString(R.string.receipt_total) + ":");
			amountTexts.add(formatAmount(receipt.getAmount()));

			// Labels are left-aligned to the longest label and amounts are right-aligned to the
			// longest amount, so the colons and digits line up.
			int totalW = findMax(totalTexts);
			int amountW = findMax(amountTexts);
			paper.appendSeparator();
			for (int i = 0; i < totalTexts.size(); i++)
			{
				if (totalW > 0)
				{
					paper.append(new TextCommand(String.format("%-" + totalW + "s", totalTexts.get(i)), false, FontSize.NORMAL));
				}
				paper.appendText(" ");
				if (amountW > 0)
				{
					paper.append(new TextCommand(String.format("%" + amountW + "s", amountTexts.get(i)), false, FontSize.NORMAL));
				}
				paper.appendText("\n");
			}
			paper.appendSeparator();
		}
		else
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns the length of the longest string, or 0 for an empty list or a list of empty strings.
	 * A null element would fail on length().
	 */
	private int findMax(List<String> itemNetList)
	{
		int max = 0;
		for (String s : itemNetList)
		{
			if (s.length() > max)
			{
				max = s.length();
			}
		}
		return max;
	}

	private String cutText(String s, int w)
	{
		if (s.length() > w)
		{
			s = s.substring(0, w);
		}
		return s;
	}

	/**
	 * The country is looked up again on each call, so formatting always follows the current
	 * country setting.
	 */
	private String formatAmount(BigDecimal value)
	{
		return CountryService.getInstance().findCountry().formatPrintAmount(value);
	}

	/**
	 * Formats a full timestamp for print using the active country's date-time format.
	 */
	public static String formatDate(LocalDateTime dateTime)
	{
		return CountryService.getInstance().findCountry().formatPrintDateTime(dateTime);
	}

	/**
	 * Formats only a date, used for the tax-included date line.
	 */
	public static String formatDate(LocalDate date)
	{
		return CountryService.getInstance().findCountry().formatPrintDate(date);
	}

	private String formatNumber(BigDecimal number)
	{
		return CountryService.getInstance().findCountry().formatPrintNumber(number);
	}

}
