/*
 * Represents one immutable receipt line. Its money fields are either computed by TaxCalculator
 * from a base price of quantity times itemPrice or carried over unchanged. Every change returns a
 * new instance: quantity and tax changes rerun the calculator, while name, note, loyalty points,
 * parent and calculated-tax updates copy the stored amounts as they are. The copy, negate and zero
 * variants also issue a fresh random id. The additional-tax list is kept by reference everywhere
 * except copyNew, which puts it into a new list.
 */
package com.braredex.client.receipt.model;

import com.braredex.client.connector.info.item.Item;
import com.braredex.client.connector.info.item.ItemId;
import com.braredex.client.connector.info.tax.Tax;
import com.braredex.client.connector.info.tax.TaxId;
import com.braredex.client.connector.info.tax.TaxType;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Java serialization of an instance also needs every field type, such as ReceiptItemId and the
 * additional tax entries, to be serializable.
 */
public class ReceiptItem implements Serializable {

    private final ReceiptItemId receiptItemId;
    private final ItemId itemId;
    private final String name;
    private final BigDecimal itemPrice;
    private final BigDecimal quantity;
    private final TaxId taxId;
    private final BigDecimal taxPercent;
    private final BigDecimal priceWithoutTax;
    private final BigDecimal taxValue;
    /**
     * This is the amount ReceiptFactory.calculateTotal adds into the receipt total, so a null
     * value here makes that sum fail.
     */
    private final BigDecimal priceToPay;
    private final Integer code;
    private final Integer color;
    private final ReceiptItemType receiptItemType;
    private final String note;
    /**
     * Holds another line's ReceiptItemId or null; ReceiptFactory.copyReceiptItems remaps it to the
     * copied parent when lines are copied.
     */
    private final ReceiptItemId parentReceiptItemId;
    private final BigDecimal loyaltyPoints;

    private final TaxType taxType;
    /**
     * Stored as passed in, not copied, so the getter exposes the same list, and a change to it
     * shows through every instance that shares it.
     */
    private final List<AdditionalReceiptItemTax> additionalTaxes;

    /**
     * Stores every value as given, with no checks or derivation; the createItem and update methods
     * are how amounts are kept consistent with the tax.
     */
    public ReceiptItem(
            ReceiptItemId receiptItemId,
            ItemId itemId,
            String name,
            BigDecimal itemPrice,
            BigDecimal quantity,
            TaxId taxId,
            BigDecimal taxPercent,
            BigDecimal priceWithoutTax,
            BigDecimal taxValue,
            BigDecimal priceToPay,
            Integer code,
            Integer color,
            ReceiptItemType receiptItemType,
            String note,
            ReceiptItemId parentReceiptItemId,
            BigDecimal loyaltyPoints,
            TaxType taxType,
            List<AdditionalReceiptItemTax> additionalTaxes) {
        this.receiptItemId = receiptItemId;
        this.itemId = itemId;
        this.name = name;
        this.itemPrice = itemPrice;
        this.quantity = quantity;
        this.taxId = taxId;
        this.taxPercent = taxPercent;
        this.priceWithoutTax = priceWithoutTax;
        this.taxValue = taxValue;
        this.priceToPay = priceToPay;
        this.code = code;
        this.color = color;
        this.receiptItemType = receiptItemType;
        this.note = note;
        this.parentReceiptItemId = parentReceiptItemId;
        this.loyaltyPoints = loyaltyPoints;
        this.taxType = taxType;
        this.additionalTaxes = additionalTaxes;
    }

    /**
     * Takes the id, name, price, code and color from the catalogue Item and defers to the other
     * createItem.
     */
    public static ReceiptItem createItem(ReceiptItemId receiptItemId, Item item, BigDecimal quantity, Tax tax, ReceiptItemType receiptItemType, String note, ReceiptItemId parentReceiptItemId) {
        return createItem(
                receiptItemId,
                item.getItemId(),
                item.getText(),
                item.getPrice(),
                quantity,
                tax,
                item.getmCode(),
                item.getColor(),
                receiptItemType,
                note,
                parentReceiptItemId
        );
    }

    /**
     * Computes the line from scratch. The calculator gets quantity times itemPrice (for example 3
     * × 2.50 = 7.50) together with the quantity, tax and item type. It supplies the tax id,
     * percent, net price, tax value, price to pay, tax type and additional taxes. Loyalty points
     * start at zero, and a null quantity or itemPrice throws NullPointerException from multiply.
     */
    public static ReceiptItem createItem(ReceiptItemId receiptItemId, ItemId itemId, String name, BigDecimal itemPrice, BigDecimal quantity, Tax tax, Integer code, Integer color, ReceiptItemType receiptItemType, String note, ReceiptItemId parentReceiptItemId) {
        TaxCalculator.TaxResult taxResult = TaxCalculator.calculateWhenReceiptCreated(quantity.multiply(itemPrice), quantity, tax, receiptItemType);
        List<AdditionalReceiptItemTax> additionalTaxes = TaxCalculator.toAdditionalTaxes(taxResult);

        return new ReceiptItem(
                receiptItemId,
                itemId,
                name,
                itemPrice,
                quantity,
                taxResult.getTaxId(),
                taxResult.getTaxPercent(),
                taxResult.getPriceWithoutTax(),
                taxResult.getTaxValue(),
                taxResult.getPriceToPay(),
                code,
                color,
                receiptItemType,
                note,
                parentReceiptItemId,
                BigDecimal.ZERO,
                taxResult.getTaxType(),
                additionalTaxes
        );
    }

    /**
     * Reruns the tax calculation for the current quantity and price under a different tax, keeping
     * the id, parent and loyalty points.
     */
    public ReceiptItem updateTax(Tax tax) {
        TaxCalculator.TaxResult taxResult = TaxCalculator.calculateWhenReceiptCreated(quantity.multiply(itemPrice), quantity, tax, receiptItemType);
        List<AdditionalReceiptItemTax> additionalTaxes = TaxCalculator.toAdditionalTaxes(taxResult);
        return new ReceiptItem(
                receiptItemId,
                itemId,
                name,
                itemPrice,
                quantity,
                taxResult.getTaxId(),
                taxResult.getTaxPercent(),
                taxResult.getPriceWithoutTax(),
                taxResult.getTaxValue(),
                taxResult.getPriceToPay(),
                code,
                color,
                receiptItemType,
                note,
                parentReceiptItemId,
                loyaltyPoints,
                taxResult.getTaxType(),
                additionalTaxes
        );
    }

    /**
     * Changes only the name; amounts are copied, not recalculated, and the additional-tax list is
     * shared with this item.
     */
    public ReceiptItem updateName(String name) {
        return new ReceiptItem(
                receiptItemId,
                itemId,
                name,
                itemPrice,
                quantity,
                taxId,
                taxPercent,
                priceWithoutTax,
                taxValue,
                priceToPay,
                code,
                color,
                receiptItemType,
                note,
                parentReceiptItemId,
                loyaltyPoints,
                taxType,
                additionalTaxes
        );
    }

    /**
     * Like updateName, but for the note only.
     */
    public ReceiptItem updateNote(String note) {
        return new ReceiptItem(
                receiptItemId,
                itemId,
                name,
                itemPrice,
                quantity,
                taxId,
                taxPercent,
                priceWithoutTax,
                taxValue,
                priceToPay,
                code,
                color,
                receiptItemType,
                note,
                parentReceiptItemId,
                loyaltyPoints,
                taxType,
                additionalTaxes
        );
    }

    /**
     * Replaces only the loyalty points, which no tax calculation here reads.
     */
    public ReceiptItem updateLoyaltyPoints(BigDecimal loyaltyPoints) {
        return new ReceiptItem(
                receiptItemId,
                itemId,
                name,
                itemPrice,
                quantity,
                taxId,
                taxPercent,
                priceWithoutTax,
                taxValue,
                priceToPay,
                code,
                color,
                receiptItemType,
                note,
                parentReceiptItemId,
                loyaltyPoints,
                taxType,
                additionalTaxes
        );
    }

    /**
     * Adds deltaQuantity to the current quantity and recalculates: quantity 2 plus delta 1 at
     * price 4.00 sends 12.00 and 3 to the calculator. A negative delta lowers the quantity, and
     * the result is used as is, even when it is zero or below.
     */
    public ReceiptItem plusQuantity(BigDecimal deltaQuantity, Tax tax) {
        BigDecimal newQuantity = quantity.add(deltaQuantity);
        TaxCalculator.TaxResult taxResult = TaxCalculator.calculateWhenReceiptCreated(newQuantity.multiply(itemPrice), newQuantity, tax, receiptItemType);
        List<AdditionalReceiptItemTax> additionalTaxes = TaxCalculator.toAdditionalTaxes(taxResult);
        return new ReceiptItem(
                receiptItemId,
                itemId,
                name,
                itemPrice,
                newQuantity,
                taxResult.getTaxId(),
                taxResult.getTaxPercent(),
                taxResult.getPriceWithoutTax(),
                taxResult.getTaxValue(),
                taxResult.getPriceToPay(),
                code,
                color,
                receiptItemType,
                note,
                parentReceiptItemId,
                loyaltyPoints,
                taxResult.getTaxType(),
                additionalTaxes
        );
    }

    /**
     * Replaces the quantity outright instead of adding to it, then recalculates the same way as
     * plusQuantity.
     */
    public ReceiptItem updateQuantity(BigDecimal newQuantity, Tax tax) {
        TaxCalculator.TaxResult taxResult = TaxCalculator.calculateWhenReceiptCreated(newQuantity.multiply(itemPrice), newQuantity, tax, receiptItemType);
        List<AdditionalReceiptItemTax> additionalTaxes = TaxCalculator.toAdditionalTaxes(taxResult);
        return new ReceiptItem(
                receiptItemId,
                itemId,
                name,
                itemPrice,
                newQuantity,
                taxResult.getTaxId(),
                taxResult.getTaxPercent(),
                taxResult.getPriceWithoutTax(),
                taxResult.getTaxValue(),
                taxResult.getPriceToPay(),
                code,
                color,
                receiptItemType,
                note,
                parentReceiptItemId,
                loyaltyPoints,
                taxResult.getTaxType(),
                additionalTaxes
        );
    }

    /**
     * Builds the reversing line used by cancel receipts. It gets a fresh id and a negated
     * quantity, and the stored net price, tax value and price to pay are negated through the
     * null-preserving helper, so a line paying 10.00 becomes -10.00. The calculator, fed the
     * negated base price (for example 2 × 5.00 giving -10.00), supplies only the tax type and
     * additional taxes; the tax id and percent stay as stored.
     */
    public ReceiptItem negateNew(Tax tax) {
        TaxCalculator.TaxResult taxResult = TaxCalculator.calculateWhenReceiptCreated(getBasePrice().negate(), quantity.negate(), tax, receiptItemType);
        List<AdditionalReceiptItemTax> additionalTaxes = TaxCalculator.toAdditionalTaxes(taxResult);
        return new ReceiptItem(
                ReceiptItemId.fromUUID(UUID.randomUUID()),
                itemId,
                name,
                itemPrice,
                quantity.negate(),
                taxId,
                taxPercent,
                negate(priceWithoutTax),
                negate(taxValue),
                negate(priceToPay),
                code,
                color,
                receiptItemType,
                note,
                parentReceiptItemId,
                loyaltyPoints,
                taxResult.getTaxType(),
                additionalTaxes
        );
    }

    /**
     * Duplicates the line under a fresh random id with identical amounts and the same parent id.
     * The additional-tax list is copied into a new ArrayList, so adding or removing entries does
     * not affect the original, although the entries themselves are shared.
     */
    public ReceiptItem copyNew() {
        return new ReceiptItem(
                ReceiptItemId.fromUUID(UUID.randomUUID()),
                itemId,
                name,
                itemPrice,
                quantity,
                taxId,
                taxPercent,
                priceWithoutTax,
                taxValue,
                priceToPay,
                code,
                color,
                receiptItemType,
                note,
                parentReceiptItemId,
                loyaltyPoints,
                taxType,
                new ArrayList<>(additionalTaxes)
        );
    }

    /**
     * Makes a zero line under a fresh id: the quantity and all three amounts are zero, while the
     * price, tax id and percent stay. The calculator, run on a zero base and zero quantity,
     * provides the tax type and additional taxes.
     */
    public ReceiptItem copyToZero(Tax tax) {
        TaxCalculator.TaxResult taxResult = TaxCalculator.calculateWhenReceiptCreated(BigDecimal.ZERO, BigDecimal.ZERO, tax, receiptItemType);
        List<AdditionalReceiptItemTax> additionalTaxes = TaxCalculator.toAdditionalTaxes(taxResult);

        return new ReceiptItem(
                ReceiptItemId.fromUUID(UUID.randomUUID()),
                itemId,
                name,
                itemPrice,
                BigDecimal.ZERO,
                taxId,
                taxPercent,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                code,
                color,
                receiptItemType,
                note,
                parentReceiptItemId,
                loyaltyPoints,
                taxResult.getTaxType(),
                additionalTaxes
        );
    }

    /**
     * Overwrites only the net price and tax value; priceToPay, tax id and percent are kept, so the
     * caller must pass values consistent with them.
     */
    public ReceiptItem updateCalculatedTax(BigDecimal priceWithoutTax, BigDecimal taxValue) {
        return new ReceiptItem(
                receiptItemId,
                itemId,
                name,
                itemPrice,
                quantity,
                taxId,
                taxPercent,
                priceWithoutTax,
                taxValue,
                priceToPay,
                code,
                color,
                receiptItemType,
                note,
                parentReceiptItemId,
                loyaltyPoints,
                taxType,
                additionalTaxes
        );
    }

    /**
     * Returns the same line, with the same id, under another parent; passing null removes the
     * parent link.
     */
    public ReceiptItem changeParent(ReceiptItemId newParentId) {
        return new ReceiptItem(
                receiptItemId,
                itemId,
                name,
                itemPrice,
                quantity,
                taxId,
                taxPercent,
                priceWithoutTax,
                taxValue,
                priceToPay,
                code,
                color,
                receiptItemType,
                note,
                newParentId,
                loyaltyPoints,
                taxType,
                additionalTaxes
        );
    }

    /**
     * Returns quantity times unit price before any tax handling, the value every recalculation
     * passes to TaxCalculator and that negateNew negates.
     */
    public BigDecimal getBasePrice() {
        return quantity.multiply(itemPrice);
    }


    public ReceiptItemId getReceiptItemId() {
        return receiptItemId;
    }

    public ItemId getItemId() {
        return itemId;
    }

    public String getName() {
        return name;
    }

    public BigDecimal getItemPrice() {
        return itemPrice;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public TaxId getTaxId() {
        return taxId;
    }

    public BigDecimal getTaxPercent() {
        return taxPercent;
    }

    public BigDecimal getPriceToPay() {
        return priceToPay;
    }

    public Integer getCode() {
        return code;
    }

    public Integer getColor() {
        return color;
    }

    public BigDecimal getPriceWithoutTax() {
        return priceWithoutTax;
    }

    public BigDecimal getTaxValue() {
        return taxValue;
    }

    /**
     * Negates while letting null through, so negateNew can carry unset amounts without a
     * NullPointerException.
     */
    private static BigDecimal negate(BigDecimal value) {
        if (value == null) {
            return null;
        }
        return value.negate();
    }

    public ReceiptItemType getReceiptItemType() {
        return receiptItemType;
    }

    public String getNote() {
        return note;
    }

    public ReceiptItemId getParentReceiptItemId() {
        return parentReceiptItemId;
    }

    public BigDecimal getLoyaltyPoints() {
        return loyaltyPoints;
    }

    public TaxType getTaxType() {
        return taxType;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<AdditionalReceiptItemTax> getAdditionalTaxes() { return additionalTaxes; }

    /**
     * Prints the additional taxes only as a count; a null list would throw NullPointerException
     * here.
     */
    @Override
    public String toString() {
        return "ReceiptItem{" +
                "receiptItemId=" + receiptItemId +
                ", itemId=" + itemId +
                ", name='" + name + '\'' +
                ", itemPrice=" + itemPrice +
                ", quantity=" + quantity +
                ", taxId=" + taxId +
                ", taxPercent=" + taxPercent +
                ", priceWithoutTax=" + priceWithoutTax +
                ", taxValue=" + taxValue +
                ", priceToPay=" + priceToPay +
                ", code=" + code +
                ", color=" + color +
                ", receiptItemType=" + receiptItemType +
                ", note='" + note + '\'' +
                ", parentReceiptItemId=" + parentReceiptItemId +
                ", loyaltyPoints=" + loyaltyPoints +
                ", taxType=" + taxType +
                ", additionalTaxes(size)=" + additionalTaxes.size() +
                '}';
    }

}
