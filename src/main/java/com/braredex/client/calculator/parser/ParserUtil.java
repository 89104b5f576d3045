/*
 * Turns a parsed calculator tree into receipt lines. A bare number becomes one generic calculator
 * line. Otherwise each variable found in the tree becomes an item line priced from the company's
 * catalogue, while variables without an item number are summed into one calculator line. Discounts
 * from the model are appended last, and calculateTotal sums the base prices of a finished list.
 */
package com.braredex.client.calculator.parser;

import android.content.Context;

import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.calculator.CalculatorModel;
import com.braredex.client.calculator.parser.node.ConstNode;
import com.braredex.client.calculator.parser.node.Node;
import com.braredex.client.calculator.parser.variable.VariableException;
import com.braredex.client.connector.info.Company;
import com.braredex.client.connector.info.item.Item;
import com.braredex.client.connector.info.tax.Tax;
import com.braredex.client.receipt.ReceiptList;
import com.braredex.client.receipt.model.ReceiptItem;
import com.braredex.client.receipt.model.ReceiptItemId;
import com.braredex.client.receipt.model.ReceiptItemType;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.threeten.bp.Instant;

public class ParserUtil {

    /**
     * Only a tree that is a single constant counts as simple, for example 12.50 but not 2×M5.
     */
    public static boolean isSimple(Node rootNode) {
        if (rootNode instanceof ConstNode) {
            return true;
        }

        return false;
    }

    /**
     * Throws VariableException when a variable's item number has no item in the company catalogue.
     */
    public static ReceiptList getReceiptItem(Node rootNode, CalculatorModel calculatorModel, Context context)
            throws VariableException, ParseException {

        ArrayList<ReceiptItem> items = new ArrayList<>();
        Instant timestamp = Instant.now();
        Company company = PosApplication.get().getSettingsStorage().getCompany();

        // A plain amount becomes one calculator line with quantity 1.
        if (isSimple(rootNode)) {
            String itemName = context.getResources().getString(R.string.default_item);
            BigDecimal cost = ((ConstNode) rootNode).getValue();
            items.add(ReceiptItem.createItem(ReceiptItemId.fromUUID(UUID.randomUUID()),
                    null, itemName, cost, BigDecimal.ONE,
                    null, null, null, ReceiptItemType.calculator, null, null));
        } else {
            List<UUID> list = new ArrayList<>();
            rootNode.getVariableList(list);
            BigDecimal zero = BigDecimal.ZERO;
            for (int i = 0; i < list.size(); i++) {
                UUID uuid = list.get(i);
                int varNum = rootNode.getVariableNumber(uuid);
                // A variable numbered -1 is not an item; its value with 1 substituted is added to
                // a running sum that becomes one calculator line.
                if (varNum == -1) {
                    zero = zero.add(rootNode.process(uuid, BigDecimal.ONE));
                } else {
                    Item item = company.getItemByCode(varNum);
                    if (item == null) {
                        throw new VariableException(varNum);
                    }

                    BigDecimal price = item.getPrice();
                    Tax tax = item.getTaxId() != null ? company.getTax(item.getTaxId()) : null;
                    BigDecimal quantity;

                    // For a priced item the quantity is the variable's value at that price divided
                    // by the price, to 7 significant digits: if process returns 7.50 for price
                    // 2.50, quantity is 3.
                    if (item.getPrice() != null && item.getPrice().compareTo(BigDecimal.ZERO) != 0) {
                        quantity = rootNode.process(uuid, price).divide(item.getPrice(), MathContext.DECIMAL32);
                    } else if (item.getPrice() != null && item.getPrice().compareTo(BigDecimal.ZERO) == 0) {
                        quantity = rootNode.process(uuid, BigDecimal.ONE);
                    } else {
                        price = rootNode.process(uuid, BigDecimal.ONE);
                        QuantityAndPrice quantityAndPrice = calculatorModel.getQuantityForItemWithoutPrice(uuid);
                        if (quantityAndPrice != null) {
                            quantity = quantityAndPrice.getQuantity();
                            price = quantityAndPrice.getPrice();
                        } else {
                            quantity = BigDecimal.ONE;
                        }
                    }

                    String orderNote = calculatorModel.getOrderNote(uuid);

                    ReceiptItemType type = ReceiptItemType.selected;
                    // An item with a parent in the model is entered as a modifier of that line
                    // rather than as a selected item.
                    ReceiptItemId parent = calculatorModel.getParent(uuid);
                    if (parent != null) {
                        type = ReceiptItemType.modifier;
                    }

                    items.add(ReceiptItem.createItem(ReceiptItemId.fromUUID(uuid),
                            item.getItemId(), item.getText(), price, quantity,
                            tax, item.getmCode(), item.getColor(), type, orderNote, parent));
                }
            }
            // The calculator line is added only when the sum is not zero.
            if (zero.compareTo(BigDecimal.ZERO) != 0) {
                String itemName = context.getResources().getString(R.string.default_item);
                items.add(ReceiptItem.createItem(ReceiptItemId.fromUUID(UUID.randomUUID()),
                        null, itemName, zero, BigDecimal.ONE,
                        null, null, null, ReceiptItemType.calculator, null, null));
            }
        }

        // Discounts always come after all item and calculator lines.
        items.addAll(calculatorModel.getDiscounts());

        return new ReceiptList(items);
    }

    /**
     * Adds up getBasePrice of every line in order; an empty list gives zero.
     */
    public static BigDecimal calculateTotal(ReceiptList list) {
        BigDecimal result = BigDecimal.ZERO;
        for (int i = 0; i < list.getReceiptLists().size(); i++) {
            ReceiptItem item = list.getReceiptLists().get(i);
            result = result.add(item.getBasePrice());
        }
        return result;
    }
}
