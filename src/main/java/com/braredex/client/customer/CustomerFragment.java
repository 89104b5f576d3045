/*
 * Shows the customer held by the shared CustomerModel and lets the user find, create, clear or
 * update it, or print and share a loyalty card. onCreate passes the receipt or bill id from the
 * arguments into CustomerModel, so later saves target that object. While the fragment is resumed
 * it observes the model's customer id, and refreshCustomer fetches the details from the connector
 * service and switches which panels and buttons are visible. Clearing saves a null customer
 * through CustomerToObjectSaveUtil before resetting the model, while find and create open other
 * screens that set the id.
 */
package com.braredex.client.customer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.bill.model.BillId;
import com.braredex.client.connector.info.subject.CustomerId;
import com.braredex.client.customer.model.CustomerModel;
import com.braredex.client.receipt.model.ReceiptId;
import com.braredex.client.rights.Right;
import com.braredex.client.rights.RightUtil;

public class CustomerFragment extends Fragment {

    /**
     * Argument keys that onCreate reads for the receipt or bill whose customer this screen edits.
     */
    public static final String RECEIPT_ID = "RECEIPT_ID";
    public static final String BILL_ID = "BILL_ID";

    private ScrollView customerInfo;
    private TextView customerName;
    private TextView customerEmail;
    private TextView customerPhone;
    private TextView customerCustomId;
    private TextView customerNote;
    private TextView titleNoCustomer;
    private Button buttonFindCustomer;
    private Button buttonCreateCustomer;
    private Button buttonClear;
    private Button buttonPrintCard;
    private Button buttonShareCard;
    private ProgressBar progressBar;

    /**
     * Null until onCreateOptionsMenu runs, so refreshCustomer checks it before changing its
     * visibility.
     */
    private MenuItem updateCustomerMenu;

    public CustomerFragment() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // LiveData delivers its current value once the observer becomes active, so coming back
        // from the find or create screens refreshes the display with the id those screens set.
        CustomerModel.getInstance(getActivity()).getCustomerId().observe(this, this::refreshCustomer);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; each resume creates a new method reference, so
        // without this removal observers would pile up and refresh several times.
        CustomerModel.getInstance(getActivity()).getCustomerId().removeObservers(this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both ids stay null when there are no arguments, and setUpdateData receives them that
        // way.
        ReceiptId receiptId = null;
        BillId billId = null;
        if (getArguments() != null) {
            receiptId = (ReceiptId) getArguments().getSerializable(RECEIPT_ID);
            billId = (BillId) getArguments().getSerializable(BILL_ID);
        }
        // Has to run before any save, because CustomerToObjectSaveUtil reads these ids from the
        // same model to choose between a receipt, a bill and the calculator.
        CustomerModel.getInstance(getActivity()).setUpdateData(receiptId, billId);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.customer_menu, menu);
        // Kept so that refreshCustomer can show the update entry only while a customer is set.
        updateCustomerMenu = menu.findItem(R.id.menu_update_customer);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View rootView = inflater.inflate(R.layout.fragment_customer, container, false);
        customerInfo = rootView.findViewById(R.id.customerInfo);
        customerName = rootView.findViewById(R.id.customerName);
        customerEmail = rootView.findViewById(R.id.customerEmail);
        customerPhone = rootView.findViewById(R.id.customerPhone);
        customerCustomId = rootView.findViewById(R.id.customerCustomId);
        customerNote = rootView.findViewById(R.id.customerNote);
        titleNoCustomer = rootView.findViewById(R.id.titleNoCustomer);
        buttonFindCustomer = rootView.findViewById(R.id.findCustomer);
        buttonCreateCustomer = rootView.findViewById(R.id.newCustomer);
        buttonClear = rootView.findViewById(R.id.buttonClear);
        buttonPrintCard = rootView.findViewById(R.id.printCard);
        buttonShareCard = rootView.findViewById(R.id.shareCard);
        progressBar = rootView.findViewById(R.id.progressBar);
        // Hidden until a lookup or a clear is in progress.
        progressBar.setVisibility(View.GONE);
        CustomerModel customerModel = CustomerModel.getInstance(getActivity());

        // Fills the views at once from the model's current value, without waiting for the observer
        // registered in onResume.
        refreshCustomer(customerModel.getCustomerId().getValue());

        // Captured once and shared by the click handlers; it may be null, which the navigation
        // handlers check.
        FragmentActivity activity = getActivity();

        // Uses the text already on screen instead of fetching again; an empty custom id means no
        // card can be made, so the click does nothing.
        buttonPrintCard.setOnClickListener(view -> {
            String customId = customerCustomId.getText().toString();
            String name = customerName.getText().toString();
            if (!customId.isEmpty()) {
                if (getContext() != null) {
                    LoyaltyCard.printLoyaltyCard(getContext(), customId, name);
                }
            }
        });

        buttonShareCard.setOnClickListener(view -> {
            String customId = customerCustomId.getText().toString();
            String name = customerName.getText().toString();
            String email = customerEmail.getText().toString();
            if (!customId.isEmpty()) {
                if (getContext() != null) {
                    LoyaltyCard.shareLoyaltyCard(getContext(), customId, name, email);
                }
            }
        });

        // Saves a null id and a null name to the target first; the model and view are cleared only
        // on success, and a failure only hides the progress bar.
        buttonClear.setOnClickListener(view -> {
            progressBar.setVisibility(View.VISIBLE);
            CustomerToObjectSaveUtil.save(activity,
                    null,
                    null,
                    () -> {
                        customerModel.setCustomerId(null);
                        refreshCustomer(null);
                        progressBar.setVisibility(View.GONE);
                    },
                    () -> progressBar.setVisibility(View.GONE));
        });

        buttonCreateCustomer.setOnClickListener(view -> {
            // If RightUtil.testRight fails for createCustomer and salesItem, a toast is shown
            // instead of navigating.
            if (!RightUtil.testRight(Right.createCustomer, Right.salesItem)) {
                Toast.makeText(getContext(), R.string.dialog_test_user_no_right, Toast.LENGTH_SHORT).show();
            } else {
                CustomerId customerId = customerModel.getCustomerId().getValue();
                // Navigates only when no customer is set, which is also the only state in which
                // refreshCustomer shows this button.
                if (customerId == null) {
                    if (activity != null) {
                        NavController navController = Navigation.findNavController(activity, R.id.nav_host_fragment);
                        Bundle bundle = new Bundle();
                        navController.navigate(R.id.newCustomerFragment, bundle);
                    }
                }
            }
        });

        buttonFindCustomer.setOnClickListener(view -> {
            CustomerId customerId = customerModel.getCustomerId().getValue();
            // Same guard as create: searching is offered only while no customer is set.
            if (customerId == null) {
                if (activity != null) {
                    NavController navController = Navigation.findNavController(activity, R.id.nav_host_fragment);
                    Bundle bundle = new Bundle();
                    navController.navigate(R.id.findCustomerFragment, bundle);
                }
            }
        });

        return rootView;
    }

    /**
     * With an id, fetches the customer using the stored API key and fills the fields when the
     * callback runs; print and share appear only when the fetched custom id is non-empty, and an
     * error shows a toast and hides them. Without an id, all fields are blanked. The visibility
     * block below depends only on whether the id is null, so it takes effect immediately, before
     * the fetch finishes.
     */
    private void refreshCustomer(CustomerId customerId) {
        if (customerId != null) {
            String apiKey = PosApplication.get().getSettingsStorage().getApiKey();
            progressBar.setVisibility(View.VISIBLE);
            PosApplication.get().getConnectorService().getCustomer(apiKey, customerId,
                    (customer, loyaltyPoints) -> {
                        customerName.setText(customer.getName());
                        customerEmail.setText(customer.getEmail());
                        customerPhone.setText(customer.getPhone());
                        customerCustomId.setText(customer.getCustomId());
                        customerNote.setText(customer.getNote());
                        progressBar.setVisibility(View.GONE);
                        if (!customer.getCustomId().isEmpty()) {
                            buttonPrintCard.setVisibility(View.VISIBLE);
                            buttonShareCard.setVisibility(View.VISIBLE);
                        } else {
                            buttonPrintCard.setVisibility(View.GONE);
                            buttonShareCard.setVisibility(View.GONE);
                        }
                    },
                    error -> {
                        // The fragment may be detached by the time the callback runs, so the toast
                        // is skipped when there is no context.
                        if (getContext() != null) {
                            Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
                        }
                        progressBar.setVisibility(View.GONE);
                        buttonPrintCard.setVisibility(View.GONE);
                        buttonShareCard.setVisibility(View.GONE);
                    });
        } else {
            customerName.setText("");
            customerEmail.setText("");
            customerPhone.setText("");
            customerNote.setText("");
            customerCustomId.setText("");
            buttonPrintCard.setVisibility(View.GONE);
            buttonShareCard.setVisibility(View.GONE);
        }
        // Shows either the info panel with clear and update, or the no-customer title with find
        // and create.
        if (customerId != null) {
            buttonClear.setVisibility(View.VISIBLE);
            buttonFindCustomer.setVisibility(View.GONE);
            buttonCreateCustomer.setVisibility(View.GONE);
            if (updateCustomerMenu != null) {
                updateCustomerMenu.setVisible(true);
            }
            titleNoCustomer.setVisibility(View.GONE);
            customerInfo.setVisibility(View.VISIBLE);
        } else {
            buttonClear.setVisibility(View.GONE);
            buttonFindCustomer.setVisibility(View.VISIBLE);
            buttonCreateCustomer.setVisibility(View.VISIBLE);
            if (updateCustomerMenu != null) {
                updateCustomerMenu.setVisible(false);
            }
            titleNoCustomer.setVisibility(View.VISIBLE);
            customerInfo.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        FragmentActivity activity = getActivity();
        CustomerModel customerModel = CustomerModel.getInstance(activity);
        // Read from the displayed fields, so the menu actions use whatever the last refresh
        // showed.
        String customId = customerCustomId.getText().toString();
        String name = customerName.getText().toString();
        String email = customerEmail.getText().toString();
        switch (item.getItemId()) {
            case R.id.menu_print_card:
                if (!customId.isEmpty()) {
                    if (getContext() != null) {
                        LoyaltyCard.printLoyaltyCard(getContext(), customId, name);
                    }
                }
                return true;
            case R.id.menu_share_card:
                if (!customId.isEmpty()) {
                    if (getContext() != null) {
                        LoyaltyCard.shareLoyaltyCard(getContext(), customId, name, email);
                    }
                }
                return true;
            // Opens the same destination as create, with an empty bundle, but only while a
            // customer id is set and the rights check passes.
            case R.id.menu_update_customer:
                if (!RightUtil.testRight(Right.createCustomer, Right.salesItem)) {
                    Toast.makeText(getContext(), R.string.dialog_test_user_no_right, Toast.LENGTH_SHORT).show();
                } else {
                    CustomerId customerId = customerModel.getCustomerId().getValue();
                    if (customerId != null) {
                        if (activity != null) {
                            NavController navController = Navigation.findNavController(activity, R.id.nav_host_fragment);
                            Bundle bundle = new Bundle();
                            navController.navigate(R.id.newCustomerFragment, bundle);
                        }
                    }
                }
                return true;
        }
        // Any other item id falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
