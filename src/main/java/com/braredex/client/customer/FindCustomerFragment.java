/*
 * Searches customers through the connector service, attaches the chosen one with
 * CustomerToObjectSaveUtil, and then pops back past the customer screen. Text can be typed, come
 * from the camera scanner as a fragment result, or come from an external scanner as an EventBus
 * event; in every case it lands in the search field. The field's watcher waits 500 ms after the
 * last change before calling refreshList. A generation counter discards the results of older
 * searches, and an empty result offers a create-customer shortcut that carries the search text.
 */
package com.braredex.client.customer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.braredex.client.HideKeyboard;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.connector.info.subject.Customer;
import com.braredex.client.customer.model.CustomerModel;
import com.braredex.client.event.Event;
import com.braredex.client.event.EventType;
import com.braredex.client.receipt.fragment.CustomerArrayAdapter;
import com.braredex.client.rights.Right;
import com.braredex.client.rights.RightUtil;
import com.braredex.client.settings.SettingsStorage;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FindCustomerFragment extends Fragment {

    /**
     * Request key under which the barcode scanner screen returns its result; the code is read from
     * the "sku" entry.
     */
    private static final String SCANNER_KEY_LISTENER = "requestKey";

    /**
     * Set in onCreateView; onResume and onPause register and unregister with EventBus only for
     * externalDirect and serialPort, so the two checks must stay identical.
     */
    private SettingsStorage.BarcodeType barcodeType;

    Button buttonScanBarcode;
    Button buttonNewCustomer;
    ListView listView;
    EditText searchText;
    CustomerArrayAdapter customerAdapter;
    ProgressBar progressBar;
    /**
     * Incremented for each search that is sent; each callback compares its captured value with
     * this one, so only the newest search updates the list and the progress bar.
     */
    private int searchGeneration;

    public FindCustomerFragment() {
    }

    @Override
    public void onResume() {
        super.onResume();
        if (barcodeType == SettingsStorage.BarcodeType.externalDirect
                || barcodeType == SettingsStorage.BarcodeType.serialPort) {
            EventBus.getDefault().register(this);
        }
        // Active only while the fragment is resumed; the scanned code replaces the search text,
        // which then triggers the delayed search like typing does.
        getParentFragmentManager().setFragmentResultListener(SCANNER_KEY_LISTENER, this, (requestKey, result) -> {
            searchText.setText(result.getString("sku"));
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        getParentFragmentManager().clearFragmentResultListener(SCANNER_KEY_LISTENER);
        if (barcodeType == SettingsStorage.BarcodeType.externalDirect
                || barcodeType == SettingsStorage.BarcodeType.serialPort) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View rootView = inflater.inflate(R.layout.fragment_find_customer, container, false);
        FragmentActivity activity = getActivity();
        buttonScanBarcode = rootView.findViewById(R.id.buttonScanBarcode);
        searchText = rootView.findViewById(R.id.search);
        searchText.requestFocus();
        buttonScanBarcode.setOnClickListener(view ->
                Navigation.findNavController(activity, R.id.nav_host_fragment).navigate(R.id.barcodeScannerFragment, null));
        buttonNewCustomer = rootView.findViewById(R.id.newCustomer);
        // Hidden until a finished search returns no customers.
        buttonNewCustomer.setVisibility(View.GONE);
        buttonNewCustomer.setOnClickListener(view -> {
            if (activity != null) {
                NavController navController = Navigation.findNavController(activity, R.id.nav_host_fragment);
                Bundle bundle = new Bundle();
                // The current search text is passed as the proposed name, and this screen is
                // popped first so that leaving the create screen does not return here.
                bundle.putSerializable("createCustomerName", searchText.getText().toString());
                navController.popBackStack();
                navController.navigate(R.id.newCustomerFragment, bundle);
            }
        });
        barcodeType = PosApplication.get().getSettingsStorage().getBarcodeScannerType();
        listView = rootView.findViewById(R.id.listView);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            HideKeyboard.hideKeyboard(activity);
            Customer customer = (Customer) customerAdapter.getItem(position);
            if (customer != null) {
                CustomerToObjectSaveUtil.save(activity,
                        customer.getCustomerId(),
                        customer.getName(),
                        () -> {
                            // The model is updated only after a successful save; the two pops
                            // remove this screen and the customer screen below it. No failure
                            // callback is passed, so a failed bill update leaves the user here
                            // after its toast.
                            CustomerModel.getInstance(activity).setCustomerId(customer.getCustomerId());
                            NavController navController = Navigation.findNavController(activity, R.id.nav_host_fragment);
                            navController.popBackStack();
                            navController.popBackStack();
                        },
                        null);
            }
        });
        customerAdapter = new CustomerArrayAdapter(getContext(), new ArrayList<>());
        listView.setAdapter(customerAdapter);
        progressBar = rootView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        Handler waitHandler = new Handler(Looper.getMainLooper());
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(final CharSequence sequence, int start, int before, int count) {
                // Cancels any pending search, so only the last change within 500 ms sends a
                // request; e.g. typing "abcd" quickly sends a single search for "abcd".
                waitHandler.removeCallbacksAndMessages(null);
                waitHandler.postDelayed(() -> refreshList(sequence.toString().trim()), 500);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // An empty search is allowed and loads the initial list.
        refreshList("");

        return rootView;
    }

    private void refreshList(String search) {
        buttonNewCustomer.setVisibility(View.GONE);
        // Searches only for an empty string or more than two characters; e.g. "ab" only hides the
        // create button and leaves the list as it was, while "abc" searches.
        if (search.length() > 2 || search.isEmpty()) {
            try {
                progressBar.setVisibility(View.VISIBLE);
                customerAdapter.clear();
                // The list is cleared before the request and filled in the callback, so without
                // the generation check a slower earlier response could add its customers to a
                // newer list.
                final int generation = ++searchGeneration;
                String apiKey = PosApplication.get().getSettingsStorage().getApiKey();
                PosApplication.get().getConnectorService().getCustomers(apiKey,
                        search,
                        customers -> {
                            if (generation != searchGeneration) {
                                return;
                            }
                            customerAdapter.addAll(customers);
                            progressBar.setVisibility(View.GONE);
                            // The shortcut needs both an empty result and the same rights check
                            // that CustomerFragment uses for creating.
                            if (customers.isEmpty() && RightUtil.testRight(Right.createCustomer, Right.salesItem)) {
                                buttonNewCustomer.setVisibility(View.VISIBLE);
                            } else {
                                buttonNewCustomer.setVisibility(View.GONE);
                            }
                        },
                        error -> {
                            // Errors are not shown to the user; the progress bar is hidden only if
                            // this is still the newest search.
                            if (generation == searchGeneration) {
                                progressBar.setVisibility(View.GONE);
                            }
                        }); // ignore
            } catch (RejectedExecutionException e) {
                // request could not be scheduled; ignore
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs on the main thread because it writes to the EditText, and only while the fragment is
     * registered for an external scanner type.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event event) {
        if (event.getEventType() == EventType.barcodeKeyboard) {
            String data = event.getData();
            // Events without data leave the search text unchanged.
            if (data != null) {
                searchText.setText(data);
            }
        }
    }
}
