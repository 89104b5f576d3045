/*
 * Holds one receipt as read-only data: identity and numbering, header and footer text, seller and
 * buyer, the item list, totals, payment and currency data, sync and fiscal status, and links to
 * company, user, customer, bill and an original receipt. Every field is final and set only by the
 * constructor, and there are no setters. Two values are derived from the items on each call:
 * getAmountBeforeRounding sums each item's price to pay, and getRounding subtracts that sum from
 * the stored amount. updateReceiptList produces a changed receipt by building a new instance that
 * copies every other field.
 */
package com.braredex.client.receipt.model;

import com.braredex.client.bill.model.BillId;
import com.braredex.client.connector.info.subject.CustomerId;
import com.braredex.client.settings.company.CompanyId;
import com.braredex.client.settings.user.UserId;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.List;

import org.threeten.bp.LocalDateTime;

public class Receipt {
	private final ReceiptId receiptId;
	/**
	 * Creation time
	 */
	private final LocalDateTime dateTime;
	private final String header;
	private final String footer;
	/**
	 * Seller's name
	 */
	private final String seller;
	/**
	 * Total sum
	 */
	private final BigDecimal amount;
	/**
	 * The constructor keeps the caller's list reference and getItems returns it, so later changes
	 * to that list show up here and in the derived totals. Null is allowed and counts as no items.
	 */
	private final List<ReceiptItem> items;
	/**
	 * getReceiptIdForCardPayment joins code1 and code2 as code1-code2 when receiptNumber is null
	 * or empty.
	 */
	private final String code1;
	private final String code2;
	/**
	 * Sequential number of receipt
	 */
	private final int receiptNum;
	/**
	 * This text number is separate from the int receiptNum; when it is null or empty, the
	 * card-payment id falls back to the codes.
	 */
	private final String receiptNumber;
	private final ReceiptStatus receiptStatus;
	private final PaymentType paymentType;
	/**
	 * Currency used
	 */
	private final Currency currency;
	private final SyncCreateStatus syncCreateStatus;
	private final SyncUpdateStatus syncUpdateStatus;
	private final String buyer;
	private final String cashRegister;
	private final String note;
	private final CompanyId companyId;
	private final UserId userId;
	/**
	 * Original receipt Id, if this receipt deals with fixing/correcting it
	 */
	private final ReceiptId originalReceiptId;
	/**
	 * Carried as plain strings; nothing in this class parses them, and updateReceiptList copies
	 * them unchanged along with clientComputedDataStatus.
	 */
	private final String clientComputedData;
	private final String serverComputedData;
	private final ClientComputedDataStatus clientComputedDataStatus;
	private final ReceiptValidity validity;
	/**
	 * How many times receipt was printed
	 */
	private final int printNum;
	/**
	 * Amount which is actually received
	 */
	private final BigDecimal amountReceived;
	private final String shiftCode;
	private final String bankAccount;
	private final String billName;
	/**
	 * Boxed, so it can be null, unlike the primitive int fields receiptNum and printNum.
	 */
	private final Integer billNum;
	private final CustomerId customerId;
	private final BigDecimal actualLoyaltyPoints;
	private final FiscalStatus fiscalStatus;
	private final String fiscalMessage;
	private final String fiscalCode;
	private final BillId billId;
	/**
	 * Received amount currency exchange rate
	 */
	private final BigDecimal receivedExchangeRate;
	/**
	 * Received amount currency
	 */
	private final Currency receivedCurrency;
	/**
	 * Received amount in receivedCurrency
	 */
	private final BigDecimal receivedAmountInCurrency;
	private final String taxNumber;
	private final ReceiptCreationMode receiptCreationMode;

	/**
	 * Assigns each argument as given, with no null checks, validation or copying. Many neighboring
	 * parameters share a type (String, BigDecimal, Currency, ReceiptId), so swapping two of them
	 * still compiles. updateReceiptList passes arguments in this exact order, so any new parameter
	 * must be added there too.
	 */
	public Receipt(ReceiptId receiptId, LocalDateTime dateTime, String header, String footer, String seller, BigDecimal amount, List<ReceiptItem> items, String code1, String code2, int receiptNum, String receiptNumber, ReceiptStatus receiptStatus, PaymentType paymentType, Currency currency, SyncCreateStatus syncCreateStatus, SyncUpdateStatus syncUpdateStatus, String buyer, String cashRegister, String note, CompanyId companyId, UserId userId, ReceiptId originalReceiptId, String clientComputedData, String serverComputedData, ClientComputedDataStatus clientComputedDataStatus, ReceiptValidity validity, int printNum, BigDecimal amountReceived, String shiftCode, String bankAccount, String billName, Integer billNum, CustomerId customerId, BigDecimal actualLoyaltyPoints, FiscalStatus fiscalStatus, String fiscalMessage, String fiscalCode, BillId billId, BigDecimal receivedExchangeRate, Currency receivedCurrency, BigDecimal receivedAmountInCurrency, String taxNumber, ReceiptCreationMode receiptCreationMode) {
		this.receiptId = receiptId;
		this.dateTime = dateTime;
		this.header = header;
		this.footer = footer;
		this.seller = seller;
		this.amount = amount;
		this.items = items;
		this.code1 = code1;
		this.code2 = code2;
		this.receiptNum = receiptNum;
		this.receiptNumber = receiptNumber;
		this.receiptStatus = receiptStatus;
		this.paymentType = paymentType;
		this.currency = currency;
		this.syncCreateStatus = syncCreateStatus;
		this.syncUpdateStatus = syncUpdateStatus;
		this.buyer = buyer;
		this.cashRegister = cashRegister;
		this.note = note;
		this.companyId = companyId;
		this.userId = userId;
		this.originalReceiptId = originalReceiptId;
		this.clientComputedData = clientComputedData;
		this.serverComputedData = serverComputedData;
		this.clientComputedDataStatus = clientComputedDataStatus;
		this.validity = validity;
		this.printNum = printNum;
		this.amountReceived = amountReceived;
		this.shiftCode = shiftCode;
		this.bankAccount = bankAccount;
		this.billName = billName;
		this.billNum = billNum;
		this.customerId = customerId;
		this.actualLoyaltyPoints = actualLoyaltyPoints;
		this.fiscalStatus = fiscalStatus;
		this.fiscalMessage = fiscalMessage;
		this.fiscalCode = fiscalCode;
		this.billId = billId;
		this.receivedExchangeRate = receivedExchangeRate;
		this.receivedCurrency = receivedCurrency;
		this.receivedAmountInCurrency = receivedAmountInCurrency;
		this.taxNumber = taxNumber;
		this.receiptCreationMode = receiptCreationMode;
	}

	public ReceiptId getReceiptId() {
		return receiptId;
	}

	public LocalDateTime getDateTime() {
		return dateTime;
	}

	public String getHeader() {
		return header;
	}

	public String getFooter() {
		return footer;
	}

	public String getSeller() {
		return seller;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public List<ReceiptItem> getItems() {
		return items;
	}

	public String getCode1() {
		return code1;
	}

	public String getCode2() {
		return code2;
	}

	public int getReceiptNum() {
		return receiptNum;
	}

	public String getReceiptNumber() {
		return receiptNumber;
	}

	/**
	 * Prefers receiptNumber; when it is null or empty, joins the codes with a hyphen instead, so
	 * code1 "A" and code2 "17" give "A-17". A null code is concatenated as the text null rather
	 * than throwing.
	 */
	public String getReceiptIdForCardPayment() {
		if (receiptNumber == null || receiptNumber.isEmpty()) {
			return getCode1() + "-" + getCode2();
		} else {
			return receiptNumber;
		}
	}

	public ReceiptStatus getReceiptStatus() {
		return receiptStatus;
	}

	public PaymentType getPaymentType() {
		return paymentType;
	}

	public Currency getCurrency() {
		return currency;
	}

	public SyncCreateStatus getSyncCreateStatus() {
		return syncCreateStatus;
	}

	public SyncUpdateStatus getSyncUpdateStatus() {
		return syncUpdateStatus;
	}

	public String getBuyer() {
		return buyer;
	}

	public String getCashRegister() {
		return cashRegister;
	}

	public String getNote() {
		return note;
	}

	public CompanyId getCompanyId() {
		return companyId;
	}

	public UserId getUserId() {
		return userId;
	}

	public ReceiptId getOriginalReceiptId() {
		return originalReceiptId;
	}

	public String getServerComputedData() {
		return serverComputedData;
	}

	public String getClientComputedData() {
		return clientComputedData;
	}

	public ClientComputedDataStatus getClientComputedDataStatus() {return clientComputedDataStatus;}

	public ReceiptValidity getValidity() {
		return validity;
	}

	public int getPrintNum() {
		return printNum;
	}

	public BigDecimal getAmountReceived() {
		return amountReceived;
	}

	/**
	 * Adds getPriceToPay of each item to a running total that starts at zero, so a null or empty
	 * list returns zero. For example, items paying 10.20 and 5.35 give 15.55, with the scale of
	 * the widest item because BigDecimal addition keeps the larger scale.
	 */
	public BigDecimal getAmountBeforeRounding() {
		BigDecimal amt = BigDecimal.ZERO;
		if (items != null) {
			for (ReceiptItem item : items) {
				amt = amt.add(item.getPriceToPay());
			}
		}
		return amt;
	}

	/**
	 * Stored amount minus the item sum, so a positive value means the total was rounded up: amount
	 * 15.60 over items summing 15.55 gives 0.05, and 15.50 gives -0.05. A null amount makes this
	 * throw, while null items count as zero.
	 */
	public BigDecimal getRounding() {
		return amount.subtract(getAmountBeforeRounding());
	}

	public String getShiftCode() {
		return shiftCode;
	}

	public String getBankAccount() {
		return bankAccount;
	}

	public String getBillName() {
		return billName;
	}

	public Integer getBillNum() {
		return billNum;
	}

	public CustomerId getCustomerId() {
		return customerId;
	}

	public BigDecimal getActualLoyaltyPoints() {
		return actualLoyaltyPoints;
	}

	public FiscalStatus getFiscalStatus() {
		return fiscalStatus;
	}

	public String getFiscalMessage() {
		return fiscalMessage;
	}

	public String getFiscalCode() {
		return fiscalCode;
	}

	public BigDecimal getReceivedExchangeRate() {
		return receivedExchangeRate;
	}

	public Currency getReceivedCurrency() {
		return receivedCurrency;
	}

	public BigDecimal getReceivedAmountInCurrency() {
		return receivedAmountInCurrency;
	}

	public String getTaxNumber() {
		return taxNumber;
	}

	public ReceiptCreationMode getReceiptCreationMode() {
		return receiptCreationMode;
	}

	@Override
	public String toString() {
		// fiscalStatus is printed through toApiValue, so toString requires it to be non-null.
		// Every other field, including the items list, is printed through string concatenation and
		// shows null when missing.
		return "Receipt{" +
				"receiptId=" + receiptId +
				", dateTime=" + dateTime +
				", header='" + header + '\'' +
				", footer='" + footer + '\'' +
				", seller='" + seller + '\'' +
				", amount=" + amount +
				", items=" + items +
				", code1='" + code1 + '\'' +
				", code2='" + code2 + '\'' +
				", receiptNum=" + receiptNum +
				", receiptNumber='" + receiptNumber + '\'' +
				", receiptStatus=" + receiptStatus +
				", paymentType=" + paymentType +
				", currency=" + currency +
				", syncCreateStatus=" + syncCreateStatus +
				", syncUpdateStatus=" + syncUpdateStatus +
				", buyer='" + buyer + '\'' +
				", cashRegister='" + cashRegister + '\'' +
				", note='" + note + '\'' +
				", companyId=" + companyId +
				", userId=" + userId +
				", originalReceiptId=" + originalReceiptId +
				", clientComputedData='" + clientComputedData + '\'' +
				", serverComputedData='" + serverComputedData + '\'' +
				", clientComputedDataStatus=" + clientComputedDataStatus +
				", validity=" + validity +
				", printNum=" + printNum +
				", amountReceived=" + amountReceived +
				", shiftCode='" + shiftCode + '\'' +
				", bankAccount='" + bankAccount + '\'' +
				", billName='" + billName + '\'' +
				", billNum=" + billNum +
				", customerId=" + customerId +
				", actualLoyaltyPoints=" + actualLoyaltyPoints +
				", fiscalStatus=" + fiscalStatus.toApiValue() +
				", fiscalMessage=" + fiscalMessage +
				", fiscalCode=" + fiscalCode +
				", billId=" + billId +
				", receivedExchangeRate=" + receivedExchangeRate +
				", receivedCurrency=" + receivedCurrency +
				", receivedAmountInCurrency=" + receivedAmountInCurrency +
				", taxNumber=" + taxNumber +
				", receiptCreationMode=" + receiptCreationMode +
				'}';
	}

	public BillId getBillId() {
		return billId;
	}

	/**
	 * Returns a new Receipt with the given items and amount and every other field copied through
	 * the getters in constructor order; this receipt is not changed. The caller must pass an
	 * amount that fits the new items, since getRounding compares the two. For example, removing
	 * the 5.35 item from a receipt with items 10.20 and 5.35 while keeping amount 15.60 would
	 * report rounding 5.40.
	 */
	public Receipt updateReceiptList(List<ReceiptItem> itemsPossibleAfterRemove, BigDecimal amount) {
		return new Receipt(this.getReceiptId(), this.getDateTime(), this.getHeader(), this.getFooter(), this.getSeller(), amount, itemsPossibleAfterRemove, this.getCode1(),
				this.getCode2(), this.getReceiptNum(), this.getReceiptNumber(), this.getReceiptStatus(), this.getPaymentType(), this.getCurrency(), this.getSyncCreateStatus(),
				this.getSyncUpdateStatus(), this.getBuyer(), this.getCashRegister(), this.getNote(), this.getCompanyId(), this.getUserId(), this.getOriginalReceiptId(),
				this.getClientComputedData(), this.getServerComputedData(), this.getClientComputedDataStatus(), this.getValidity(), this.getPrintNum(), this.getAmountReceived(),
				this.getShiftCode(), this.getBankAccount(), this.getBillName(), this.getBillNum(), this.getCustomerId(), this.getActualLoyaltyPoints(), this.getFiscalStatus(),
				this.getFiscalMessage(), this.getFiscalCode(), this.getBillId(), this.getReceivedExchangeRate(), this.getReceivedCurrency(), this.getReceivedAmountInCurrency(),
				this.getTaxNumber(), this.getReceiptCreationMode());
	}
}
