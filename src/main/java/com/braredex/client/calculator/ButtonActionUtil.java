/*
 * Handles the calculator's receipt and clear buttons against the activity-scoped CalculatorModel.
 * The receipt action parses the display text with the stored node into a receipt list, writes the
 * computed total back into the model, and can navigate to receipt preparation. The clear action
 * either takes one unit off the last item and rebuilds the calculator from the remaining items, or
 * edits the display text directly. The two helpers at the end perform that text editing.
 */
package com.braredex.client.calculator;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.calculator.parser.CheckException;
import com.braredex.client.calculator.parser.LexAnalyzer;
import com.braredex.client.calculator.parser.ParseException;
import com.braredex.client.calculator.parser.Parser;
import com.braredex.client.calculator.parser.ParserUtil;
import com.braredex.client.calculator.parser.node.ConstNode;
import com.braredex.client.calculator.parser.node.Node;
import com.braredex.client.calculator.parser.variable.VariableException;
import com.braredex.client.connector.info.item.Item;
import com.braredex.client.connector.info.tax.Tax;
import com.braredex.client.prepare.BackToCalcUtil;
import com.braredex.client.print.GeneralPrint;
import com.braredex.client.receipt.ReceiptList;
import com.braredex.client.receipt.model.ReceiptItem;
import com.braredex.client.selector.BackLexAnalyzer;
import com.braredex.client.selector.SelectorFragment;

import java.math.BigDecimal;
import java.util.List;

public class ButtonActionUtil {
    /**
     * Requires an API key; without one it only shows a toast. The printer is warmed up before any
     * parsing.
     */
    public static void buttonReceipt(final Fragment fragment, boolean shouldNavigate) {
        if (PosApplication.get().getSettingsStorage().getApiKey() == null) {
            Toast.makeText(fragment.getContext(), fragment.getResources().
                    getString(R.string.error_not_logged), Toast.LENGTH_SHORT).show();
        } else {
            GeneralPrint.getInstance(fragment.getContext()).warmUpPrinter();
            final CalculatorModel model = new ViewModelProvider(fragment.getActivity()).
                    get(CalculatorModel.class);
            String input = model.getDisplayData().getValue();
            try {
                Node root = Parser.processNode(input, model.getNodeData().getValue());
                ReceiptList receiptList = ParserUtil.getReceiptItem(root, model, fragment.getContext());
                // The model is updated only after both parse steps succeed. It then holds the node
                // with the total as display text and is marked computed, even when no navigation
                // follows.
                model.setNode(root, ParserUtil.calculateTotal(receiptList).toPlainString());
                model.setComputed(true);
                if (shouldNavigate) {
                    // A result that is the constant zero is rejected, with a different message for
                    // the selector and for the calculator, and the model is reset.
                    if (root instanceof ConstNode && ((ConstNode) root).getValue().equals(BigDecimal.ZERO)) {
                        Toast.makeText(fragment.getContext(), fragment.getResources().
                                        getString(fragment instanceof SelectorFragment ? R.string.errorZeroSelector :
                                                R.string.errorZero),
                                Toast.LENGTH_LONG).show();
                        model.clear();
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("receiptList", receiptList);
                        // A failed navigation is only logged; the model keeps its computed state.
                        try {
                            final NavController navController = Navigation.findNavController(fragment.getActivity(), R.id.nav_host_fragment);
                            navController.navigate(R.id.action_calculatorFragment_to_prepareReceiptFragment, bundle);
                        } catch (Exception e) {
                            Log.e("receipt", e.toString(), e);
                        }
                    }
                }
            } catch (ParseException | CheckException e) {
                Toast.makeText(fragment.getContext(), fragment.getResources().
                        getString(R.string.error_invalid_expression), Toast.LENGTH_SHORT).show();
            } catch (VariableException e) {
                Toast.makeText(fragment.getContext(), fragment.getResources().
                        getString(R.string.error_missing_m_item) + " M" + e.getVariableId(),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * With deleteItem, a computed model, or one holding a node, is turned into items; the last
     * item loses one unit and the calculator is rebuilt from what remains. If that throws or
     * BackToCalcUtil returns false, the text fallback runs instead: the last item or character of
     * an uncomputed display is removed, and a computed display is reset to "0".
     */
    public static void buttonClear(Fragment fragment, boolean deleteItem) {
        final CalculatorModel model = ViewModelProviders.of(fragment.getActivity()).get(CalculatorModel.class);
        // Captured before the item path may set computed to true, so the text fallback still sees
        // the original state.
        final boolean wasComputed = model.isComputed();
        final CharSequence displayData = model.getDisplayData().getValue();
        // The condition reduces to: deleteItem, and the model is either computed or holds a node.
        if (deleteItem && (model.isComputed() ||
                (!model.isComputed() && model.getNodeData().getValue() != null))) {
            try {
                if (!model.isComputed()) {
                    final Node root = Parser.processNode(model.getDisplayData().getValue(), model.getNodeData().getValue());
                    model.setNode(root, ParserUtil.calculateTotal(ParserUtil.getReceiptItem(root,
                            model, fragment.getContext())).toPlainString());
                    model.setComputed(true);
                }
                final ReceiptList receiptList = ParserUtil.getReceiptItem(
                        model.getNodeData().getValue(), model, fragment.getContext());
                final List<ReceiptItem> receiptItemList = receiptList.getReceiptLists();
                if (receiptItemList.size() > 0) {
                    // For example, a last item with quantity 3 becomes 2 and is put back at the
                    // end, while quantity 1 becomes 0 and is left out.
                    final ReceiptItem old = receiptItemList.get(receiptItemList.size() - 1);
                    receiptItemList.remove(receiptItemList.size() - 1);
                    final Tax tax = PosApplication.get().getSettingsStorage().getCompany().getTax(old.getTaxId());
                    final ReceiptItem fixed = old.plusQuantity(new BigDecimal(-1), tax);
                    if (fixed.getQuantity().compareTo(BigDecimal.ZERO) > 0) {
                        receiptItemList.add(receiptItemList.size(), fixed);
                    }
                }
                // Customer data is dropped once no items remain.
                if (receiptItemList.size() == 0) {
                    model.setCustomerData(null);
                }
                if (BackToCalcUtil.receiptItemsToCalculator(receiptItemList, model, fragment.getContext())) {
                    return;
                }
            } catch (Exception e) {
                // fall back to editing the display text
            }
        }

        // An empty result becomes "0", so the display is never empty; for example, deleting the
        // only character of "5" leaves "" and then "0".
        String clearString = "";
        if (!wasComputed && displayData != null) {
            if (deleteItem) {
                clearString = deleteLastItem(displayData.toString());
            } else {
                clearString = deleteLastChar(displayData).toString();
            }
        }
        if (clearString.length() == 0) {
            clearString = "0";
        }
        model.setNode(null, clearString);
        model.setComputed(false);
    }

    /**
     * Returns the input unchanged when it is empty, otherwise drops its final character.
     */
    public static CharSequence deleteLastChar(CharSequence charSequence) {
        final int length = charSequence.length();
        if (length == 0) {
            return charSequence;
        }
        return charSequence.subSequence(0, length - 1);
    }

    /**
     * Reads tokens backwards from the end. When the text ends with a number, an optional multiply
     * sign and a variable, the quantity is lowered by one if the result stays positive and the
     * item has a price. Otherwise the whole group is cut off, or "0" is returned when it was the
     * only content. Any other ending, or a ParseException, drops just the last character.
     */
    public static String deleteLastItem(String display) {
        final BackLexAnalyzer lexAnalyzer = new BackLexAnalyzer(display);
        try {
            if (lexAnalyzer.getElement() == LexAnalyzer.ElementType.VAR &&
                    lexAnalyzer.getData() != null) {
                // The variable's number is used as an item code; a missing item or a null price
                // means the quantity is not lowered.
                final int varId = Integer.parseInt(lexAnalyzer.getData());
                LexAnalyzer.ElementType elementType = lexAnalyzer.getElement();
                if (elementType == LexAnalyzer.ElementType.MULTI) {
                    elementType = lexAnalyzer.getElement();
                }
                if (elementType == LexAnalyzer.ElementType.NUM) {
                    final Item item = PosApplication.get().getSettingsStorage().getCompany().getItemByCode(varId);
                    BigDecimal newQuantity = new BigDecimal(
                            lexAnalyzer.getData()).subtract(BigDecimal.ONE);
                    if (newQuantity.compareTo(BigDecimal.ZERO) > 0 &&
                            item != null && item.getPrice() != null) {
                        return display.substring(0, lexAnalyzer.getPosition() + 1) +
                                newQuantity + LexAnalyzer.M + varId;
                    } else if (lexAnalyzer.isEnd()) {
                        return "0";
                    } else {
                        return display.substring(0, lexAnalyzer.getPosition());
                    }
                }
            }
        } catch (ParseException e) {
            // fall back to deleting the last character
        }
        if (display.length() == 0) {
            return display;
        }
        return display.substring(0, display.length() - 1);
    }
}
