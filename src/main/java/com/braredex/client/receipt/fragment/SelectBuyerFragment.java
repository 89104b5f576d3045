/*
 * Edits the free-text buyer of one receipt and suggests stored buyer names while the user types.
 * The receipt comes from the "receiptId" argument, and its current buyer fills the text field.
 * Suggestions load when the fragment resumes and again 500 ms after typing stops. Tapping a
 * suggestion copies its name into the field. Save writes the typed text as the buyer, clears the
 * customer id, broadcasts a refresh, queues sending work and returns to the previous screen.
 */
package com.braredex.client.receipt.fragment;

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
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.braredex.client.HideKeyboard;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.connector.info.subject.Customer;
import com.braredex.client.receipt.ReceiptSender;
import com.braredex.client.receipt.model.Receipt;
import com.braredex.client.receipt.model.ReceiptId;
import com.braredex.client.receipt.storage.ReceiptStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public class SelectBuyerFragment extends Fragment {

    ProgressBar progressBar;
    ListView listView;
    CustomerArrayAdapter customerAdapter;
    EditText editCompanyReceiptName;

    /**
     * Set when a suggestion is tapped; the save handler reads the text field, not this value.
     */
    Customer selectedCustomer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume runs after onCreateView, so the field already holds the receipt's buyer and the
        // first list matches it.
        refreshList(editCompanyReceiptName.getText().toString());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_select_buyer, container, false);

        // Needs a Serializable "receiptId" argument; without arguments this call throws.
        ReceiptId receiptId = (ReceiptId) getArguments().getSerializable("receiptId");

        ReceiptStorage receiptStorage = PosApplication.get().getDbStorage().getReceiptStorage();
        Receipt receipt = receiptStorage.getReceiptById(receiptId);

        editCompanyReceiptName = root.findViewById(R.id.editCompanyReceiptName);
        // The watcher is attached later, so this text does not schedule a refresh; onResume does
        // the first load.
        editCompanyReceiptName.setText(receipt.getBuyer());

        listView = root.findViewById(R.id.listView);
        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            // Setting the text fires the watcher, so the list reloads for that name after 500 ms.
            selectedCustomer = customerAdapter.getItem(i);
            editCompanyReceiptName.setText(selectedCustomer.getName());
        });
        customerAdapter = new CustomerArrayAdapter(getContext(),
                new ArrayList<>());
        listView.setAdapter(customerAdapter);

        progressBar = root.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        // Debounces typing: the list is refreshed 500 ms after the last change
        final Handler waitHandler = new Handler(Looper.getMainLooper());
        editCompanyReceiptName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // A null token removes every pending callback on this handler, so only the last
                // change in a burst runs refreshList.
                waitHandler.removeCallbacksAndMessages(null);
                waitHandler.postDelayed(() -> refreshList(s.toString()), 500);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        Button but = root.findViewById(R.id.save);
        but.setOnClickListener(view -> {
            receiptStorage.updateReceipt(receiptId,
                    null,
                    editCompanyReceiptName.getText().toString(),
                    null,
                    null);

            // The customer id is set to null even when a suggestion was tapped.
            receiptStorage.updateCustomerId(receiptId, null);

            // The broadcast and the queued work follow the storage updates, so both see the new
            // buyer.
            receiptStorage.sendRefreshReceiptsBroadcast();

            ReceiptSender.enqueueWork(getContext());

            HideKeyboard.hideKeyboard(getActivity());

            NavController navController = Navigation.findNavController(getActivity(),
                    R.id.nav_host_fragment);
            navController.popBackStack();
        });

        return root;
    }

    private void refreshList(String s) {
        // Queries only for empty text or at least three characters. "Ab" leaves the list
        // unchanged, while "" loads up to 10 buyers for an empty prefix.
        if (s.length() > 2 || s.length() == 0) {
            ReceiptStorage receiptStorage = PosApplication.get().getDbStorage().getReceiptStorage();

            // The query runs on the calling main thread, so the progress bar shows and hides
            // within one call. If the query throws RejectedExecutionException, the list stays
            // cleared and the bar stays visible.
            try {
                progressBar.setVisibility(View.VISIBLE);
                customerAdapter.clear();
                customerAdapter.addAll(toCustomerList(receiptStorage.getBuyersByPrefix(s, 10)));
                progressBar.setVisibility(View.GONE);
            } catch (RejectedExecutionException ignored) {
            }
        }
    }

    /**
     * Wraps each name as the second constructor argument of a Customer, with every other field
     * null.
     */
    private static List<Customer> toCustomerList(List<String> buyers) {
        List<Customer> result = new ArrayList<>();
        for (String b : buyers) {
            result.add(new Customer(null,
                    b,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null));
        }
        return result;
    }
}
