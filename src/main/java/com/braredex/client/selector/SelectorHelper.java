/*
 * SelectorHelper turns a tapped catalog item into calculator input for the CalculatorModel shared
 * by the fragment's activity. clickSelectorItem scans the current display text backwards with
 * BackLexAnalyzer and then does one of four things: it appends a new quantity-M-code term,
 * rewrites the coefficient of the last term, or hands off to one of two dialogs. Priced items with
 * modifiers go to ModifiersDialog, which rebuilds the receipt list and writes it back through
 * BackToCalcUtil. Items with no price go to NumDialog, which adds a price-times-item term either
 * as display text or as a node tree. Successful changes are followed by sender.displayUpdated().
 */
package com.braredex.client.selector;

import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.calculator.CalculatorModel;
import com.braredex.client.calculator.parser.CheckException;
import com.braredex.client.calculator.parser.LexAnalyzer;
import com.braredex.client.calculator.parser.LexAnalyzer.ElementType;
import com.braredex.client.calculator.parser.ParseException;
import com.braredex.client.calculator.parser.Parser;
import com.braredex.client.calculator.parser.ParserUtil;
import com.braredex.client.calculator.parser.QuantityAndPrice;
import com.braredex.client.calculator.parser.node.ConstNode;
import com.braredex.client.calculator.parser.node.DoubleExprNode;
import com.braredex.client.calculator.parser.node.Node;
import com.braredex.client.calculator.parser.node.VariableNode;
import com.braredex.client.calculator.parser.variable.VariableException;
import com.braredex.client.cd.sender.CalculatorNotifySender;
import com.braredex.client.connector.info.Company;
import com.braredex.client.connector.info.item.Item;
import com.braredex.client.connector.info.item.Modifier;
import com.braredex.client.dialog.ModifiersDialog;
import com.braredex.client.dialog.NumDialog;
import com.braredex.client.prepare.BackToCalcUtil;
import com.braredex.client.receipt.model.ReceiptItem;
import com.braredex.client.receipt.model.ReceiptItemId;
import com.braredex.client.receipt.model.ReceiptItemType;
import com.braredex.client.settings.SettingsStorage;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SelectorHelper {
    /**
     * Source of the activity, context and resources used by every method here, so the fragment
     * must be attached when a click or dialog callback runs.
     */
    private Fragment fragment;

    public SelectorHelper(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Invoked only from the ask-for-price dialog when a quantity was given. It receives the new
     * VariableNode before that node's quantity and price are recorded in the model.
     */
    @FunctionalInterface
    public interface AfterNodeCreated {
        void onNodeCreated(VariableNode node);
    }

    /**
     * When qty is null the quantity is 1, or the existing coefficient is incremented. When addNew
     * is true, a new term is forced even if the last term already refers to this item. When
     * variable is true, the code digits are appended without any analysis.
     */
    public void clickSelectorItem(Item item, boolean variable, BigDecimal qty, boolean addNew, AfterNodeCreated afterNodeCreated) {
        CalculatorModel model = new ViewModelProvider(fragment.requireActivity()).get(CalculatorModel.class);
        CalculatorNotifySender sender = new CalculatorNotifySender(model, fragment.getContext());
        // toPlainString keeps exponent notation out of the display text, because the text is
        // parsed back later.
        String qtyString = qty == null ? "1" : qty.toPlainString();
        int itemCode = item.getmCode();
        String display = model.getDisplayData().getValue();
        // the price dialog always works on the display as it was before this click
        String original = display;

        if(variable) {
            display += itemCode;
            model.setDisplay(display);
            model.setComputed(false);
            sender.displayUpdated();
            return;
        }

        try {
            // A display of "0" counts as empty. With qty null and code 15, the new display is
            // "1M15".
            if (display.equals("0")) {
                if(isModifierEnabled(item)) {
                    createModifierDialog(item, qty, model, fragment.getActivity());
                    return;
                }

                display = qtyString + "M" + itemCode;

                // The price dialog receives original ("0") rather than the text built above,
                // because it builds its own price-times-item term.
                if(item.getPrice() == null) {
                    createAskForPriceDialog(original, itemCode, qty, model, fragment.getActivity(), afterNodeCreated);
                    return;
                }
            } else {
                // The analyzer walks from the end, so the first getElement is the last token.
                // Later, getPosition() + 1 marks where the text before the token just read ends.
                BackLexAnalyzer lexAnalyzer = new BackLexAnalyzer(display);
                ElementType type = lexAnalyzer.getElement();

                if(type == ElementType.VAR) {
                    // A VAR token without data has no code yet, so the item code digits are
                    // appended to it directly.
                    if(lexAnalyzer.getData() != null) {
                        int code = Integer.parseInt(lexAnalyzer.getData());

                        // The same item is tapped again: the analyzer steps back over an optional
                        // MULTI to find that term's numeric coefficient.
                        if(code == itemCode && !addNew) {
                            type = lexAnalyzer.getElement();
                            if (type == ElementType.MULTI)
                                type = lexAnalyzer.getElement();

                            if(type == ElementType.NUM) {
                                String beginWith = null;
                                if (item.getPrice() != null) {
                                    if(isModifierEnabled(item)) {
                                        createModifierDialog(item, qty, model, fragment.getActivity());
                                        return;
                                    }
                                    // With qty null the coefficient is incremented; with qty given
                                    // it is replaced. For example, "1+2M15" with qty null becomes
                                    // "1+3M15".
                                    BigDecimal coeff = qty == null ? new BigDecimal(lexAnalyzer.getData()).add(BigDecimal.ONE) : qty;
                                    beginWith = display.substring(0, lexAnalyzer.getPosition() + 1) + coeff + LexAnalyzer.M + itemCode;
                                } else {
                                    // The dialog gets the current display unchanged and appends a
                                    // separate priced term instead of bumping the coefficient.
                                    createAskForPriceDialog(display, itemCode, qty, model, fragment.getActivity(), afterNodeCreated);
                                    return;
                                }
                                display = beginWith;
                            } else {
                                // The item has no numeric coefficient in front of it, so a new
                                // term is added after a plus.
                                display += LexAnalyzer.PLUS + qtyString + LexAnalyzer.M + itemCode;
                            }
                        } else {
                            // Either a different item is last, or addNew forced a new term.
                            if(isModifierEnabled(item)) {
                                createModifierDialog(item, qty, model, fragment.getActivity());
                                return;
                            }
                            display += LexAnalyzer.PLUS + qtyString + LexAnalyzer.M + itemCode;

                            if(item.getPrice() == null) {
                                // original is used so that the dialog appends to the text without
                                // the unpriced term just added to display.
                                createAskForPriceDialog(original, itemCode, qty, model, fragment.getActivity(), afterNodeCreated);
                                return;
                            }
                        }
                    } else {
                        display += itemCode;
                    }
                } else if(type == ElementType.NUM) {
                    // In sync mode the trailing number is treated as finished, so the item is
                    // added as a new term.
                    if(model.isSync()) {
                        if(item.getPrice() == null) {
                            createAskForPriceDialog(display, itemCode, qty, model, fragment.getActivity(), afterNodeCreated);
                            return;
                        }

                        if(isModifierEnabled(item)) {
                            createModifierDialog(item, qty, model, fragment.getActivity());
                            return;
                        }
                        display += LexAnalyzer.PLUS + qtyString + LexAnalyzer.M + itemCode;
                    } else {
                        // The token before the number decides its role. After MULTI the number is
                        // part of a product and a new term is added. Otherwise it becomes the
                        // item's coefficient, so "1+3" becomes "1+3M15".
                        type = lexAnalyzer.getElement();

                        if(type == ElementType.MULTI) {
                            if(item.getPrice() == null) {
                                createAskForPriceDialog(display, itemCode, qty, model, fragment.getActivity(), afterNodeCreated);
                                return;
                            }

                            if(isModifierEnabled(item)) {
                                createModifierDialog(item, qty, model, fragment.getActivity());
                                return;
                            }
                            display += LexAnalyzer.PLUS + qtyString + LexAnalyzer.M + itemCode;
                        } else {
                            display += LexAnalyzer.M + itemCode;
                        }
                    }
                } else if(type == ElementType.PLUS || type == ElementType.MINUS) {
                    if (item.getPrice() != null) {
                        if(isModifierEnabled(item)) {
                            createModifierDialog(item, qty, model, fragment.getActivity());
                            return;
                        }
                        display += qtyString + LexAnalyzer.M + itemCode;
                    } else {
                        createAskForPriceDialog(display, itemCode, qty, model, fragment.getActivity(), afterNodeCreated);
                        return;
                    }
                } else if(type == ElementType.MULTI) {
                    // A trailing MULTI after a number turns that number into the coefficient and
                    // the star is dropped: "1+2*" becomes "1+2M15". Other tokens before the star
                    // leave the display unchanged.
                    type = lexAnalyzer.getElement();

                    if(type == ElementType.NUM) {
                        BigDecimal coeff = new BigDecimal(lexAnalyzer.getData());
                        String beginWith = display.substring(0, lexAnalyzer.getPosition() + 1);
                        display = beginWith + coeff + LexAnalyzer.M + itemCode;
                    } else {
                        return;
                    }
                } else {
                    // Any other last token leaves the display unchanged.
                    return;
                }
            }
        } catch (ParseException ignored) {
            return;
        }

        model.setDisplay(display);
        // The flag is cleared so the text is parsed into a node again before it is used.
        model.setComputed(false);
        sender.displayUpdated();
    }

    /**
     * The modifier dialog is offered only for priced items with at least one modifier.
     */
    private boolean isModifierEnabled(Item item) {
        return item.getPrice() != null && item.getModifiers().size() > 0;
    }

    /**
     * If ModifiersDialog.create returns null, nothing is shown and the click has no effect.
     */
    private void createModifierDialog(Item item, BigDecimal qty, CalculatorModel model, FragmentActivity context) {
        ModifiersDialog dialog = ModifiersDialog.create(item.getModifiers());
        CalculatorNotifySender sender = new CalculatorNotifySender(model, fragment.getContext());
        if(dialog != null) {
            dialog.setOnModifiersSelected((selected, comment) -> {
                Company company = null;

                try {
                    company = PosApplication.get().getSettingsStorage().getCompany();

                    // Pending display text is parsed and totalled first, so the receipt items
                    // below reflect what the user typed.
                    if(!model.isComputed()) {
                        Node oldNode = model.getNodeData().getValue();
                        Node newNode = Parser.processNode(model.getDisplayData().getValue(), oldNode);
                        model.setNode(newNode, ParserUtil.calculateTotal(ParserUtil.getReceiptItem(newNode, model, fragment.getContext())).toPlainString());
                        model.setComputed(true);
                    }

                    Node oldNode = model.getNodeData().getValue();
                    List<ReceiptItem> lists = new ArrayList<>();
                    // With no node yet, the receipt starts from an empty list.
                    if(oldNode != null) {
                        lists = ParserUtil.getReceiptItem(model.getNodeData().getValue(), model, fragment.getContext()).getReceiptLists();
                    }

                    BigDecimal qtyItem = qty != null ? qty : BigDecimal.ONE;

                    // newId is kept so that each modifier row can point to this item row as its
                    // parent in the last argument.
                    ReceiptItemId newId = ReceiptItemId.fromUUID(UUID.randomUUID());
                    lists.add(ReceiptItem.createItem(newId, item.getItemId(), item.getText(), item.getPrice(),
                            qtyItem, company.getTax(item.getTaxId()), item.getmCode(), item.getColor(), ReceiptItemType.selected, comment, null));

                    // Each modifier uses the item's quantity, and a modifier without a price is
                    // added at zero.
                    for (Modifier i: selected) {
                        lists.add(ReceiptItem.createItem(ReceiptItemId.fromUUID(UUID.randomUUID()), i.getItemId(), i.getText(),
                                i.getPrice() != null ? i.getPrice() : BigDecimal.ZERO,
                                qtyItem, company.getTax(i.getTaxId()),
                                i.getmCode(), i.getmColor(), ReceiptItemType.modifier, null, newId));
                    }

                   // The combined list replaces the calculator state, and a notification follows.
                   BackToCalcUtil.receiptItemsToCalculator(lists, model, fragment.getContext());
                   sender.displayUpdated();
                } catch (Exception e) {
                    Toast.makeText(fragment.getContext(), fragment.getResources().getString(R.string.error_invalid_expression),
                            Toast.LENGTH_SHORT).show();
                }
            });

            dialog.show(context);
        }
    }

    /**
     * The dialog is prefilled with the price stored for the current receipt code and this item
     * code.
     */
    private void createAskForPriceDialog(String display, int code, BigDecimal qty, CalculatorModel model, FragmentActivity context, AfterNodeCreated afterNodeCreated) {
        CalculatorNotifySender sender = new CalculatorNotifySender(model, fragment.getContext());
        SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();
        Company company = settingsStorage.getCompany();
        String createItemText = company.getItemByCode(code).getText();
        String dialogTitle = fragment.getResources().getString(R.string.enter_price_for) + " " + createItemText;

        NumDialog numDialog = NumDialog.create(null, settingsStorage.getStoredPrice(settingsStorage.getReceiptCode(), code), dialogTitle);
        if(numDialog != null) {
            numDialog.setOnEnterNumber(numstr -> {
                String result = display;

                // With no quantity the result is only text: the entered price times the item
                // reference. A plus is added only when the display does not already end in one, so
                // "5+" does not get a second plus.
                if(qty == null) {
                    if (display.equals("0")) {
                        result = numstr + LexAnalyzer.MULTI + LexAnalyzer.M + code;
                    } else {
                        if (display.length() <= 0 || display.charAt(display.length() - 1) != LexAnalyzer.PLUS)
                            result += LexAnalyzer.PLUS;
                        result += numstr + LexAnalyzer.MULTI + LexAnalyzer.M + code;
                    }
                    model.setDisplay(result);
                    model.setComputed(false);
                } else {
                    try {
                        // The entered text is parsed as an expression and simplified, and the
                        // result is expected to reduce to a constant.
                        BigDecimal val = ((ConstNode) Parser.processNode(numstr, null).makeSimpler()).getValue();
                        Node oldNode = Parser.processNode(model.getDisplayData().getValue(), model.getNodeData().getValue());

                        Node nodeC = new DoubleExprNode(DoubleExprNode.NodeType.MULTI, new ConstNode(qty), new ConstNode(val));
                        VariableNode nodeVar = new VariableNode(code);
                        if(afterNodeCreated != null)
                            afterNodeCreated.onNodeCreated(nodeVar);
                        // The quantity and price are stored under the variable node's unique id,
                        // so the item's line can be priced later.
                        model.addQuantityForItemWithoutPrice(nodeVar.getUniqueId(), new QuantityAndPrice(qty, val));

                        Node newNode = new DoubleExprNode(DoubleExprNode.NodeType.MULTI, nodeC, nodeVar);
                        newNode = new DoubleExprNode(DoubleExprNode.NodeType.PLUS, oldNode, newNode);
                        model.setNode(newNode, ParserUtil.calculateTotal(ParserUtil.getReceiptItem(newNode, model, fragment.getContext())).toPlainString());
                        model.setComputed(true);
                    } catch (ParseException | CheckException | VariableException e) {
                        Toast.makeText(fragment.getContext(), fragment.getResources().getString(R.string.error_invalid_expression),
                                Toast.LENGTH_SHORT).show();
                    }
                }

                sender.displayUpdated();
                try {
                    // The entered price is remembered for the next dialog for this item. Text that
                    // is not a plain number is not stored, and the error is ignored.
                    settingsStorage.setStoredPrice(settingsStorage.getReceiptCode(), code, new BigDecimal(numstr));
                } catch (Exception ignored) {}
            });
            numDialog.show(context);
        }
    }
}
