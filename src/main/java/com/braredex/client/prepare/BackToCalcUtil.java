/*
 * Rebuilds calculator state from receipt items. Discount items go straight to the model, and every
 * other item with a code becomes a quantity × variable term; all terms are chained by PLUS into
 * one expression tree. Side data is stored in the model under each variable's unique id:
 * quantity-and-price pairs for catalog items without a price, notes and parent links. The finished
 * tree is evaluated through ParserUtil into a receipt list and a total. The node is stored and the
 * model marked computed only when that evaluation succeeds.
 */
package com.braredex.client.prepare;

import android.content.Context;

import com.braredex.client.PosApplication;
import com.braredex.client.calculator.CalculatorModel;
import com.braredex.client.calculator.parser.ParserUtil;
import com.braredex.client.calculator.parser.QuantityAndPrice;
import com.braredex.client.calculator.parser.node.ConstNode;
import com.braredex.client.calculator.parser.node.DoubleExprNode;
import com.braredex.client.calculator.parser.node.Node;
import com.braredex.client.calculator.parser.node.VariableNode;
import com.braredex.client.connector.info.item.Item;
import com.braredex.client.receipt.ReceiptList;
import com.braredex.client.receipt.model.ReceiptItem;
import com.braredex.client.receipt.model.ReceiptItemType;

import java.math.BigDecimal;
import java.util.List;

public class BackToCalcUtil {

    /**
     * Returns true only when at least one coded item became a term and evaluation threw nothing;
     * an empty or code-less list, or any exception, gives false. Side data is cleared first so
     * nothing from an earlier receipt mixes in. Discounts stay added to the model even when false
     * is returned.
     */
    public static boolean receiptItemsToCalculator(List<ReceiptItem> receiptItems, CalculatorModel calculatorModel, Context context) {
        calculatorModel.clearAdditionalData();
        DoubleExprNode exprNode = null;
        for (ReceiptItem receiptItem : receiptItems) {
            if (receiptItem.getReceiptItemType() == ReceiptItemType.discount) {
                calculatorModel.addDiscount(receiptItem);
            } else {
                //only items with code matters
                if (receiptItem.getCode() != null) {
                    VariableNode variableNode = new VariableNode(receiptItem.getCode(), receiptItem.getReceiptItemId().getId());
                    Item ite = PosApplication.get().getSettingsStorage().getCompany().getItemByCode(receiptItem.getCode());

                    Node qty;
                    // A catalog item without a price carries its price inside the expression, so
                    // quantity 2 at 3.50 becomes MULTI(2, 3.50), and the pair is also recorded.
                    // When no catalog item matches the code, the plain quantity is used.
                    if (ite != null && ite.getPrice() == null) {
                        qty = new DoubleExprNode(DoubleExprNode.NodeType.MULTI, new ConstNode(receiptItem.getQuantity()), new ConstNode(receiptItem.getItemPrice()));
                        calculatorModel.addQuantityForItemWithoutPrice(variableNode.getUniqueId(), new QuantityAndPrice(receiptItem.getQuantity(), receiptItem.getItemPrice()));
                    } else {
                        qty = new ConstNode(receiptItem.getQuantity());
                    }
                    if (receiptItem.getNote() != null) {
                        calculatorModel.addOrderNote(variableNode.getUniqueId(), receiptItem.getNote());
                    }
                    if (receiptItem.getParentReceiptItemId() != null) {
                        calculatorModel.setParent(variableNode.getUniqueId(), receiptItem.getParentReceiptItemId());
                    }
                    DoubleExprNode all = new DoubleExprNode(DoubleExprNode.NodeType.MULTI, qty, variableNode);
                    // Terms chain left-associatively: items A (qty 2) and B (qty 1) give
                    // PLUS(MULTI(2, A), MULTI(1, B)), and a third item wraps that tree again.
                    if (exprNode == null) {
                        exprNode = all;
                    } else {
                        exprNode = new DoubleExprNode(DoubleExprNode.NodeType.PLUS, exprNode, all);
                    }
                }
            }
        }
        if (exprNode != null) {
            try {
                ReceiptList rec = ParserUtil.getReceiptItem(exprNode, calculatorModel, context);
                BigDecimal fina = ParserUtil.calculateTotal(rec);
                // The total is stored as its BigDecimal string together with the tree.
                calculatorModel.setNode(exprNode, fina.toString());
                calculatorModel.setComputed(true);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

}
