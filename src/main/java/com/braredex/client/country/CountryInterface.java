/*
 * Defines the rules that each country gives the point of sale system. These include how amounts
 * are rounded and formatted, how receipts are validated, and the extra header, footer and computed
 * text on a receipt. Default methods cover the optional parts: dates use the shared print format,
 * no bank QR code or title is made, taxes are left unchanged, and no extra payment types are
 * added.
 */
package com.braredex.client.country;

import com.braredex.client.receipt.generator.PrintFormat;
import com.braredex.client.receipt.model.PaymentType;
import com.braredex.client.receipt.model.Receipt;
import com.braredex.client.receipt.model.ReceiptItem;
import com.braredex.client.settings.fragment.SettingsArrayAdapter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;

public interface CountryInterface {

	/**
	 * CountryService picks an implementation by checking whether this list contains the company
	 * locale's three-letter country code.
	 */
	List<String> getSupportedISO3Countries();

	BigDecimal roundTotal(BigDecimal total, boolean onePriceIncTax);

	String formatAmount(BigDecimal number);

	String formatPrintAmount(BigDecimal number);

	String formatPrintNumber(BigDecimal number);

	default String formatPrintDate(LocalDate localDate) {
		return PrintFormat.formatDateX(localDate);
	}

	default String formatPrintDateTime(LocalDateTime localDateTime) {
		return PrintFormat.formatDateX(localDateTime);
	}

	String computeClientComputedData(Receipt receipt);

	String getReceiptComputedHeader(Receipt receipt);

	String getReceiptComputedFooter(Receipt receipt);

	/**
	 * Throws ValidateException with a message when the items break a country rule.
	 */
	void validate(List<ReceiptItem> receiptItems) throws ValidateException;

	String getWarning(Receipt receipt);

	default String generateBankQRCode(Receipt receipt) {
		return null;
	}

	default String generateBankQRCodeTitle(Receipt receipt) {
		return null;
	}

	String getPricingURL();

	void addMenuItems(SettingsArrayAdapter adapter);

	/**
	 * The default returns the same list object, so callers cannot assume that a new list comes
	 * back.
	 */
	default List<ReceiptItem> recalculateTaxes(List<ReceiptItem> receiptItems) {
		return receiptItems;
	}

	/**
	 * Each call returns a new empty list, so a caller can add to it without affecting later calls.
	 */
	default List<PaymentType> additionalPaymentTypes() {
		return new ArrayList<>();
	}

}
