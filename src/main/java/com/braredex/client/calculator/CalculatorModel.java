/*
 * Holds the calculator's in-progress sale for an activity: the parsed node and the display string
 * as LiveData, side data keyed by item UUID, discounts, customer and bill number. setNode marks
 * the display as matching the node, while setDisplay marks it as typed text not yet computed.
 * clear resets node, display, side data, customer and bill number. saveForUndo snapshots that
 * state so that a single later undo can restore it.
 */
package com.braredex.client.calculator;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.braredex.client.calculator.parser.QuantityAndPrice;
import com.braredex.client.calculator.parser.node.Node;
import com.braredex.client.customer.CustomerData;
import com.braredex.client.receipt.model.ReceiptItem;
import com.braredex.client.receipt.model.ReceiptItemId;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * MVVM model for calculation node.
 */
public class CalculatorModel extends ViewModel {
    /**
     * True when displayData reflects nodeData, as set by setNode; setDisplay makes it false.
     */
    private boolean sync;
    private boolean computed;
    private MutableLiveData<CustomerData> customerData;
    private BigDecimal customerLoyaltyPoints;
    private Integer billNumber;
    /**
     * Side data keyed by item UUID; it is emptied by clearAdditionalData and captured by
     * saveForUndo.
     */
    private Map<UUID, QuantityAndPrice> quantityForItemsWithoutPrice = new HashMap<>();
    private Map<UUID, String> orderNotes = new HashMap<>();
    private Map<UUID, ReceiptItemId> parents = new HashMap<>();
    private List<ReceiptItem> discounts = new ArrayList<>();
    private MutableLiveData<Node> nodeData = new MutableLiveData<>();
    private MutableLiveData<String> displayData = new MutableLiveData<>();
    /**
     * Allows one undo per snapshot; undo resets it.
     */
    private boolean canUndoClear;
    private Node lastNode;
    private String lastDisplay;
    private Map<UUID, QuantityAndPrice> lastQuantityForItemsWithoutPrice;
    private Map<UUID, String> lastOrderNotes;
    private Map<UUID, ReceiptItemId> lastParents;
    private List<ReceiptItem> lastDiscounts;
    private Integer lastBillNumber;
    private CustomerData lastCustomerData;

    public CalculatorModel() {
        // The display starts at "0", the same text that clear restores.
        displayData.setValue("0");
        sync = true;
        computed = false;
        customerData = new MutableLiveData<>();
        billNumber = null;
    }

    public LiveData<Node> getNodeData() {
        return nodeData;
    }

    public LiveData<String> getDisplayData() {
        return displayData;
    }

    /**
     * set the node and display them. Also set the sync flag to true.
     */
    public void setNode(Node node, String display) {
        nodeData.setValue(node);
        displayData.setValue(display);
        sync = true;
    }

    /**
     * clear calc
     */
    public void clear() {
        setNode(null, "0");
        clearAdditionalData();
        customerData.setValue(null);
        billNumber = null;
    }

    /**
     * Save calc state for undo clear calc.
     */
    public void saveForUndo() {
        lastNode = nodeData.getValue();
        lastDisplay = displayData.getValue();
        // The maps and the list are copied because clear empties the live collections in place, so
        // without the copies the snapshot would be emptied too. Node, customer and list entries
        // are shared, not copied.
        lastQuantityForItemsWithoutPrice = new HashMap<>(quantityForItemsWithoutPrice);
        lastOrderNotes = new HashMap<>(orderNotes);
        lastParents = new HashMap<>(parents);
        lastDiscounts = new ArrayList<>(discounts);
        lastCustomerData = customerData.getValue();
        lastBillNumber = billNumber;
        canUndoClear = true;
    }

    public void undo() {
        if (!canUndoClear) return;
        // The snapshot collections become the live ones. Example: with "5" saved, clear shows "0",
        // undo shows "5" again, and a second undo does nothing.
        setNode(lastNode, lastDisplay);
        quantityForItemsWithoutPrice = lastQuantityForItemsWithoutPrice;
        orderNotes = lastOrderNotes;
        parents = lastParents;
        discounts = lastDiscounts;
        customerData.setValue(lastCustomerData);
        billNumber = lastBillNumber;
        canUndoClear = false;
    }

    /**
     * set display. Set the sync flag to false to indicate, that currently displayed item is clearly
     * not a computed.
     */
    public void setDisplay(String display) {
        displayData.setValue(display);
        sync = false;
    }

    /**
     * Return true if current calculation displayed is computed.
     */
    public boolean isSync() {
        return sync;
    }

    public boolean isComputed() {
        return computed;
    }

    public void setComputed(boolean computed) {
        this.computed = computed;
    }

    public void addQuantityForItemWithoutPrice(UUID itemId, QuantityAndPrice quantity) {
        quantityForItemsWithoutPrice.put(itemId, quantity);
    }

    public QuantityAndPrice getQuantityForItemWithoutPrice(UUID itemId) {
        return quantityForItemsWithoutPrice.get(itemId);
    }

    public void clearAdditionalData() {
        quantityForItemsWithoutPrice.clear();
        orderNotes.clear();
        parents.clear();
        discounts.clear();
    }

    public void addOrderNote(UUID itemId, String note) {
        orderNotes.put(itemId, note);
    }

    public String getOrderNote(UUID itemId) {
        return orderNotes.get(itemId);
    }

    public void setParent(UUID childItemId, ReceiptItemId parentId) {
        parents.put(childItemId, parentId);
    }

    public ReceiptItemId getParent(UUID childItemId) {
        return parents.get(childItemId);
    }

    public void addDiscount(ReceiptItem discount) {
        discounts.add(discount);
    }

    /**
     * Returns the live list, so a caller's changes alter the model and its next snapshot.
     */
    public List<ReceiptItem> getDiscounts() {
        return discounts;
    }

    public LiveData<CustomerData> getCustomerData() {
        return customerData;
    }

    public void setCustomerData(CustomerData data) {
        customerData.setValue(data);
    }

    public BigDecimal getCustomerLoyaltyPoints() {
        return customerLoyaltyPoints;
    }

    public void setCustomerLoyaltyPoints(BigDecimal value) {
        customerLoyaltyPoints = value;
    }

    public Integer getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(Integer billNumber) {
        this.billNumber = billNumber;
    }
}
