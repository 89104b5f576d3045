/*
 * Opens the customer screen for the sale in progress. The customer id from CalculatorModel's
 * customer data, or null when there is none, is copied into CustomerModel before navigating, so
 * CustomerFragment shows that customer. A null activity does nothing.
 */
package com.braredex.client.customer;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.braredex.client.R;
import com.braredex.client.calculator.CalculatorModel;
import com.braredex.client.customer.model.CustomerModel;

public class CustomerNav {
    public static void goToCustomerScreen(FragmentActivity activity) {
        if (activity != null) {
            CalculatorModel model = ViewModelProviders.of(activity).get(CalculatorModel.class);

            CustomerModel.getInstance(activity).setCustomerId(model.getCustomerData().getValue() != null
                    ? model.getCustomerData().getValue().getCustomerId() : null);
            NavController navController = Navigation.findNavController(activity, R.id.nav_host_fragment);
            Bundle bundle = new Bundle();
            // The bundle is empty, so CustomerFragment reads no receipt or bill id and saves go to
            // the calculator.
            navController.navigate(R.id.customerFragment, bundle);
        }
    }
}
