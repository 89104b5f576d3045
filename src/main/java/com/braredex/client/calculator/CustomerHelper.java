/*
 * Connects a customer widget to the calculator. A click parses the current display against the
 * stored node into receipt items, drops loyalty discounts, writes the items back into
 * CalculatorModel, hands the current customer id to CustomerModel, clears loyalty points and opens
 * the customer screen. updateCustomerData shows the first line of the customer's name or hides the
 * widget.
 */
package com.braredex.client.calculator;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.Navigation;

import com.braredex.client.R;
import com.braredex.client.calculator.parser.CheckException;
import com.braredex.client.calculator.parser.ParseException;
import com.braredex.client.calculator.parser.Parser;
import com.braredex.client.calculator.parser.ParserUtil;
import com.braredex.client.calculator.parser.node.Node;
import com.braredex.client.calculator.parser.variable.VariableException;
import com.braredex.client.customer.CustomerData;
import com.braredex.client.customer.model.CustomerModel;
import com.braredex.client.prepare.BackToCalcUtil;
import com.braredex.client.prepare.DiscountCalc;
import com.braredex.client.receipt.ReceiptList;

/**
 * Helper for setup customer
 */
public class CustomerHelper {

    public static void setupCustomerView(View customerView, FragmentActivity activity) {
        customerView.setOnClickListener(v -> {
            CalculatorModel model = ViewModelProviders.of(activity)
                    .get(CalculatorModel.class);
            String displayInput = model.getDisplayData().getValue();
            Node node = model.getNodeData().getValue();
            // Any parse, variable or check failure aborts the whole click, so nothing is written
            // back and no navigation happens.
            try {
                node = Parser.processNode(displayInput, node);
                ReceiptList receiptList = ParserUtil.getReceiptItem(node, model, activity);
                // Loyalty discounts are stripped before the items return to the calculator, and
                // points are reset below, so neither carries over into the calculator state.
                DiscountCalc.removeLoyaltyDiscounts(receiptList.getReceiptLists());
                BackToCalcUtil.receiptItemsToCalculator(receiptList.getReceiptLists(),
                        model, activity);
                // When no customer is set, a null id is passed.
                CustomerModel.getInstance(activity).setCustomerId(model.getCustomerData().getValue() != null ?
                        model.getCustomerData().getValue().getCustomerId() : null);
                model.setCustomerLoyaltyPoints(null);
                Navigation.findNavController(activity,
                        R.id.nav_host_fragment).navigate(R.id.customerFragment, new Bundle());
            } catch (ParseException | VariableException | CheckException e) {
                // Ignore
            }
        });
    }

    public static void updateCustomerData(TextView customerView, CustomerData customerData) {
        if (customerData != null && customerData.getCustomerName() != null) {
            // Only the first line is shown, trimmed, so "Name \nSecond line" shows "Name". A name
            // made only of line breaks splits into an empty array, and the view is left unchanged.
            String[] name = customerData.getCustomerName().split("\n");
            if (name.length > 0) {
                customerView.setVisibility(View.VISIBLE);
                customerView.setText(name[0].trim());
            }
        } else {
            customerView.setVisibility(View.GONE);
        }
    }
}
