/*
 * Lists the payment methods a receipt can carry and binds each one to Android resource ids: four
 * string labels (button, receipt, payment type and report), three colors and a background
 * drawable, plus a flag saying whether it is offered for payment. API and database values are both
 * the constant name, and parsing falls back to UNKNOWN. sort returns list entries in declaration
 * order, so reordering the constants here changes its result.
 */
package com.braredex.client.receipt.model;

import com.braredex.client.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public enum PaymentType {
	/**
	 * Constructor arguments are positional ints, so a swapped resource id still compiles. The
	 * order is the button, receipt, payment type and report strings, then color, light color,
	 * receipt item color, drawable and the payment flag.
	 */
	CASH(R.string.receipt_button_cash, R.string.receipt_cash_payment, R.string.payment_type_cash, R.string.report_data_cash, R.color.cashPayment, R.color.cashPaymentLight, R.color.receiptItemCashPayment, R.drawable.receipt_item_background_cash, true),
	CARD(R.string.receipt_button_card, R.string.receipt_card_payment, R.string.payment_type_card, R.string.report_data_card, R.color.cardPayment, R.color.cardPaymentLight, R.color.receiptItemCardPayment, R.drawable.receipt_item_background_card, true),
	BANK(R.string.receipt_button_bank, R.string.receipt_bank_payment, R.string.payment_type_bank, R.string.report_data_bank, R.color.bankPayment, R.color.bankPaymentLight, R.color.receiptItemBankPayment, R.drawable.receipt_item_background_bank, true),
	CRYPTO(R.string.receipt_button_bitcoin, R.string.receipt_bitcoin_payment, R.string.payment_type_bitcoin, R.string.report_data_bitcoin, R.color.bitcoinPayment, R.color.bitcoinPaymentLight, R.color.receiptItemBitcoinPayment, R.drawable.receipt_item_background_bitcoin, true),
	/**
	 * ONLINE and every constant after it share the other-payment colors and background; only CASH,
	 * CARD, BANK and CRYPTO have their own.
	 */
	ONLINE(R.string.receipt_button_online, R.string.receipt_online_payment, R.string.payment_type_online, R.string.report_data_online, R.color.otherPayment, R.color.otherPaymentLight, R.color.receiptItemOtherPayment, R.drawable.receipt_item_background_other, true),
	VOUCHER(R.string.receipt_button_voucher, R.string.receipt_voucher_payment, R.string.payment_type_voucher, R.string.report_data_voucher, R.color.otherPayment, R.color.otherPaymentLight, R.color.receiptItemOtherPayment, R.drawable.receipt_item_background_other, true),
	INVOICE(R.string.receipt_button_invoice, R.string.receipt_invoice_payment, R.string.payment_type_invoice, R.string.report_data_invoice, R.color.otherPayment, R.color.otherPaymentLight, R.color.receiptItemOtherPayment, R.drawable.receipt_item_background_other, true),
	/**
	 * From here to the end, every constant has forPayment set to false.
	 */
	REPRESENTATION(R.string.receipt_button_representation, R.string.receipt_representation_payment, R.string.payment_type_representation, R.string.report_data_representation, R.color.otherPayment, R.color.otherPaymentLight, R.color.receiptItemOtherPayment, R.drawable.receipt_item_background_other, false),
	GIFTCARD(R.string.receipt_button_giftcard, R.string.receipt_giftcard_payment, R.string.payment_type_giftcard, R.string.report_data_giftcard, R.color.otherPayment, R.color.otherPaymentLight, R.color.receiptItemOtherPayment, R.drawable.receipt_item_background_other, false),
	SWISH(R.string.receipt_button_swish, R.string.receipt_swish_payment, R.string.payment_type_swish, R.string.report_data_swish, R.color.otherPayment, R.color.otherPaymentLight, R.color.receiptItemOtherPayment, R.drawable.receipt_item_background_other, false),
	/**
	 * UNKNOWN and PREPARED use the generic unknown label for all four strings and differ only by
	 * name.
	 */
	UNKNOWN(R.string.unknown, R.string.unknown, R.string.unknown, R.string.unknown, R.color.otherPayment, R.color.otherPaymentLight, R.color.receiptItemOtherPayment, R.drawable.receipt_item_background_other, false),
	PREPARED(R.string.unknown, R.string.unknown, R.string.unknown, R.string.unknown, R.color.otherPayment, R.color.otherPaymentLight, R.color.receiptItemOtherPayment, R.drawable.receipt_item_background_other, false);

	final int buttonResourceId, receiptResourceId, paymentTypeResourceId, reportResourceId, color, lightColor, receiptItemColor, drawable;
	final boolean forPayment;

	PaymentType(int buttonResourceId, int receiptResourceId, int paymentTypeResourceId, int reportResourceId, int color, int lightColor, int receiptItemColor, int drawable, boolean forPayment) {
		this.buttonResourceId = buttonResourceId;
		this.receiptResourceId = receiptResourceId;
		this.paymentTypeResourceId = paymentTypeResourceId;
		this.reportResourceId = reportResourceId;
		this.color = color;
		this.lightColor = lightColor;
		this.receiptItemColor = receiptItemColor;
		this.drawable = drawable;
		this.forPayment = forPayment;
	}

	/**
	 * Matches constant names exactly and case-sensitively: "CARD" gives CARD, while "card", an
	 * unlisted name or null give UNKNOWN.
	 */
	public static PaymentType fromApiValue(String val) {
		if (val == null) {
			return UNKNOWN;
		}
		for (PaymentType paymentType : PaymentType.values()) {
			if (paymentType.toApiValue().equals(val)) {
				return paymentType;
			}
		}
		return UNKNOWN;
	}

	/**
	 * Values stored in database tables are the same as API values.
	 */
	public String toDbValue() {
		return toApiValue();
	}

	public String toApiValue() {
		// Renaming a constant changes both the API value and the stored value; rows holding the
		// old name would then read back as UNKNOWN.
		return name();
	}

	/**
	 * Uses the same lookup as the API, so null or unknown text yields UNKNOWN.
	 */
	public static PaymentType fromDbValue(String val) {
		return fromApiValue(val);
	}

	public boolean isForPayment() {
		return forPayment;
	}

	public int getColor() {
		return color;
	}

	public int getButtonResourceId() {
		return buttonResourceId;
	}

	public int getReceiptResourceId() {
		return receiptResourceId;
	}

	public int getPaymentTypeResourceId() {
		return paymentTypeResourceId;
	}

	public int getLightColor() {
		return lightColor;
	}

	public int getDrawable() {
		return drawable;
	}

	public int getReceiptItemColor() {
		return receiptItemColor;
	}

	public int getReportResourceId() {
		return reportResourceId;
	}

	/**
	 * Copies the input into a new list and sorts the copy by ordinal, so the argument is left as
	 * it was and duplicates are kept. For example, [SWISH, CASH, CARD] becomes [CASH, CARD,
	 * SWISH]. A null list throws from the ArrayList copy.
	 */
	public static List<PaymentType> sort(List<PaymentType> paymentTypeList) {
		List<PaymentType> ret = new ArrayList<>(paymentTypeList);

		Collections.sort(ret, (o1, o2) -> Integer.compare(o1.ordinal(), o2.ordinal()));


		return ret;
	}
}
