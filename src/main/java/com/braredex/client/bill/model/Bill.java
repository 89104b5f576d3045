/*
 * Holds one bill: its id, name, user, total, timestamp, kind, number, optional customer and color,
 * and its receipt items. serialize turns a bill and its items into a JSON object, and deserialize
 * rebuilds a Bill from that form. BillsStorage uses this pair to cache bill lists and bill
 * details. Missing optional values are left out when writing and get defaults when reading. Each
 * item's tax type is not stored. It is looked up again from the company settings when the bill is
 * read.
 */
package com.braredex.client.bill.model;

import com.braredex.client.PosApplication;
import com.braredex.client.connector.info.item.ItemId;
import com.braredex.client.connector.info.subject.CustomerId;
import com.braredex.client.connector.info.tax.Tax;
import com.braredex.client.connector.info.tax.TaxId;
import com.braredex.client.connector.info.tax.TaxType;
import com.braredex.client.customer.CustomerData;
import com.braredex.client.receipt.model.AdditionalReceiptItemTax;
import com.braredex.client.receipt.model.ReceiptItem;
import com.braredex.client.receipt.model.ReceiptItemId;
import com.braredex.client.receipt.model.ReceiptItemType;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Bill implements Serializable {
    private String name;
    private BillId billId;
    private String userName;
    private BigDecimal total;
    private long timestamp;
    private BillType billType;
    private int billNum;
    private CustomerData customerData;
    /**
     * Null means the bill has no color. serialize omits the key, and ColorFilter drops such bills
     * whenever a color filter is active.
     */
    private Integer color;

    /**
     * The list given to the constructor is kept as is and returned by getItems, so changes made
     * through either reference affect this bill.
     */
    private List<ReceiptItem> items;

    public Bill(BillId billId, String name, String userName, BigDecimal total, long timestamp, BillType billType, int billNum, List<ReceiptItem> items,
                CustomerData customerData, Integer color) {
        this.billId = billId;
        this.name = name;
        this.userName = userName;
        this.total = total;
        this.timestamp = timestamp;
        this.billType = billType;
        this.billNum = billNum;
        this.items = items;
        this.customerData = customerData;
        this.color = color;
    }

    public List<ReceiptItem> getItems() {
        return items;
    }

    public String getName() {
        return name;
    }

    public BillId getBillId() {
        return billId;
    }

    public BigDecimal getTotal() {
        return total;
    }

    public String getUserName() {
        return userName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public BillType getBillType() {
        return billType;
    }

    public int getBillNum() {
        return billNum;
    }

    public CustomerData getCustomerData() {
        return customerData;
    }

    public Integer getColor() {
        return color;
    }

    /**
     * Protected so BillsStorage, in the same package, can use it. BigDecimal values are written as
     * strings. JSONObject.put with a null value stores no key, so null optional fields are simply
     * absent. deserialize treats an absent key the same as an explicit JSON null.
     */
    protected JSONObject serialize() throws JSONException {
        JSONObject ret = new JSONObject();
        ret.put("name", name);
        ret.put("billId", billId.getId());
        ret.put("userName", userName);
        // A string keeps the exact decimal: 12.50 is written as "12.50" and read back as a
        // BigDecimal with scale 2, not converted to a double.
        ret.put("total", total.toString());
        ret.put("timestamp", timestamp);
        ret.put("billType", billType.serialize());
        ret.put("billNum", billNum);
        // Customer keys are written only together, and deserialize rebuilds a customer only when
        // both are present.
        if (customerData != null) {
            ret.put("customerId", customerData.getCustomerId());
            ret.put("customerName", customerData.getCustomerName());
        }
        if (color != null){
            ret.put("color", color);
        }

        JSONArray arr = new JSONArray();
        // A null item list is written as an empty array, so a round trip gives an empty list, not
        // null.
        if (items != null) {
            for (ReceiptItem dt : items) {
                JSONObject j = new JSONObject();
                // receiptItemId, priceToPay and receiptItemType are used without null checks, so
                // every item must have them.
                j.put("receiptItemId", dt.getReceiptItemId().getId().toString());
                j.put("itemId", dt.getItemId() != null ? dt.getItemId().getId() : null);
                j.put("text", dt.getName());
                j.put("itemPrice", dt.getItemPrice() != null ? dt.getItemPrice().toString() : null);
                j.put("itemCount", dt.getQuantity() != null ? dt.getQuantity().toString() : null);
                j.put("taxId", dt.getTaxId() != null ? dt.getTaxId().getId() : null);
                j.put("taxPercent", dt.getTaxPercent() != null ? dt.getTaxPercent().toString() : null);
                j.put("priceToPay", dt.getPriceToPay().toString());
                j.put("priceWithoutTax", dt.getPriceWithoutTax() != null ? dt.getPriceWithoutTax().toString() : null);
                j.put("taxValue", dt.getTaxValue() != null ? dt.getTaxValue().toString() : null);
                j.put("code", dt.getCode());
                j.put("color", dt.getColor());
                j.put("receiptItemType", dt.getReceiptItemType().toDbValue());
                j.put("note", dt.getNote());
                j.put("parentReceiptItemId", dt.getParentReceiptItemId() != null ? dt.getParentReceiptItemId().toString() : null);
                j.put("loyaltyPoints", dt.getLoyaltyPoints() != null ? dt.getLoyaltyPoints().toString() : null);

                arr.put(j);
            }
        }
        ret.put("items", arr);

        return ret;
    }

    /**
     * Throws JSONException if billId, userName, total, timestamp or items is missing. The
     * same applies to an item's receiptItemId, text or priceToPay. Optional fields get defaults:
     * billType temporary, billNum 0, receiptItemType selected, loyaltyPoints zero.
     */
    protected static Bill deserialize(JSONObject js) throws JSONException {
        // Name is optional and stays null when the key is absent or JSON null.
        String name = isNotNull(js, "name") ? js.getString("name") : null;
        BillId billId = BillId.fromString(js.getString("billId"));
        String userName = js.getString("userName");
        BigDecimal total = new BigDecimal(js.getString("total"));
        long timestamp = js.getLong("timestamp");
        BillType billType = BillType.temporary;
        if (isNotNull(js, "billType")) {
            billType = BillType.deserialize(js.getString("billType"));
        }
        int billNum = 0;
        if (isNotNull(js, "billNum")) {
            billNum = js.getInt("billNum");
        }
        CustomerData customerData = null;
        // Both keys are needed; if only one is present, the bill has no customer.
        if (isNotNull(js, "customerId") && isNotNull(js, "customerName")) {
            customerData = new CustomerData(CustomerId.fromString(js.getString("customerId")), js.getString("customerName"));
        }

        Integer color = null;
        if (isNotNull(js, "color")) {
            color = js.getInt("color");
        }

        List<ReceiptItem> items = new ArrayList<>();
        JSONArray arr = js.getJSONArray("items");

        for (int i = 0; i < arr.length(); i++) {
            JSONObject j = arr.getJSONObject(i);
            ReceiptItemId receiptItemId = ReceiptItemId.fromString(j.getString("receiptItemId"));
            ItemId itemId = isNotNull(j, "itemId") ? ItemId.fromString(j.getString("itemId")) : null;
            String text = j.getString("text");
            BigDecimal itemPrice = isNotNull(j, "itemPrice") ? new BigDecimal(j.getString("itemPrice")) : null;
            BigDecimal quantity = isNotNull(j, "itemCount") ? new BigDecimal(j.getString("itemCount")) : null;
            TaxId taxId = isNotNull(j, "taxId") ? TaxId.fromString(j.getString("taxId")) : null;
            BigDecimal taxPercent = isNotNull(j, "taxPercent") ? new BigDecimal(j.getString("taxPercent")) : null;
            BigDecimal priceToPay = new BigDecimal(j.getString("priceToPay"));
            BigDecimal priceWithoutTax = isNotNull(j, "priceWithoutTax") ? new BigDecimal(j.getString("priceWithoutTax")) : null;
            BigDecimal taxValue = isNotNull(j, "taxValue") ? new BigDecimal(j.getString("taxValue")) : null;
            Integer code = isNotNull(j, "code") ? j.getInt("code") : null;
            Integer itemColor = isNotNull(j, "color") ? j.getInt("color") : null;

            // Items without a stored type default to selected.
            ReceiptItemType receiptItemType = ReceiptItemType.selected;
            if (isNotNull(j,"receiptItemType")){
                receiptItemType = ReceiptItemType.fromDbValue(j.getString("receiptItemType"));
            }
            String note = null;
            if (isNotNull(j,"note")){
                note = j.getString("note");
            }
            ReceiptItemId parentReceiptItemId = isNotNull(j, "parentReceiptItemId") ? ReceiptItemId.fromString(j.getString("parentReceiptItemId")) : null;
            // Missing points become zero rather than null.
            BigDecimal loyaltyPoints = BigDecimal.ZERO;
            if (isNotNull(j,"loyaltyPoints")){
                loyaltyPoints = new BigDecimal(j.getString("loyaltyPoints"));
            }

            // Additional taxes are not part of the JSON, so every item read here gets a new empty
            // list.
            List<AdditionalReceiptItemTax> additionalReceiptItemTaxes = new ArrayList<>();
            TaxType taxType = TaxType.UNKNOWN;
            // The tax type is not stored. It is looked up by taxId in the current company
            // settings, so the result depends on the settings loaded when the bill is read. If no
            // tax is found, it stays UNKNOWN.
            Tax tax = PosApplication.get().getSettingsStorage().getCompany().getTax(taxId);
            if (tax != null) {
                taxType = tax.getTaxType();
            }

            items.add(new ReceiptItem(receiptItemId, itemId, text, itemPrice, quantity, taxId, taxPercent,
                    priceWithoutTax, taxValue, priceToPay, code,itemColor, receiptItemType, note, parentReceiptItemId, loyaltyPoints, taxType,additionalReceiptItemTaxes));
        }

        return new Bill(billId, name, userName, total, timestamp, billType, billNum, items, customerData, color);
    }

    /**
     * True only when the key exists and is not JSON null, so an explicit null is not read as a
     * value.
     */
    private static boolean isNotNull(JSONObject json, String key) throws JSONException {
        return json.has(key) && !json.isNull(key);
    }
}
