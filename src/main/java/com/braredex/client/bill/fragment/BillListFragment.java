/*
 * Lists the bills held in the application's bills storage and opens the chosen one in the bill
 * screen. It works in one of two modes, chosen by whether a "receiptList" argument was passed:
 * with it, tapping a bill adds those receipt lists to the bill and a create button can put them on
 * a new temporary bill; without it, tapping a bill only opens it. In each path the bill is fetched
 * again from storage and passed on under "bill", together with an "addedToBill" flag. Each storage
 * call shows the progress bar, and both its success and error callbacks hide it again. The list is
 * loaded by refreshList both when the view is created and on each resume.
 */
package com.braredex.client.bill.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.bill.model.Bill;
import com.braredex.client.bill.model.BillType;
import com.braredex.client.bill.model.BillsStorage;
import com.braredex.client.calculator.CalculatorModel;
import com.braredex.client.receipt.ReceiptList;
import com.braredex.client.settings.SettingsStorage;

/**
 * A fragment representing a list of Items.
 */
public class BillListFragment extends Fragment {

    /**
     * Taken from the "receiptList" argument; null means the fragment is only browsing bills, and
     * non-null switches it to select-and-add mode.
     */
    ReceiptList receiptList;
    TextView billListTitle;
    ListView listview;
    ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        receiptList = (getArguments() != null) ? (ReceiptList) getArguments()
                .getSerializable("receiptList") : null;
        boolean hasReceiptList = (receiptList != null);
        View view = inflater.inflate(R.layout.fragment_bill_list, container, false);
        progressBar = view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        billListTitle = view.findViewById(R.id.billListTitle);
        if (hasReceiptList) billListTitle.setText(R.string.bill_select_bill);
        else billListTitle.setText(R.string.bill_list);
        //Set the bill list buttons
        listview = view.findViewById(R.id.listview);
        listview.setOnItemClickListener((parent, v, position, id) -> {
            // The adapter here is the BillAdapter that refreshList last set, so positions map onto
            // the fetched bill list.
            BillAdapter billAdapter = (BillAdapter)((ListView)parent).getAdapter();
            Bill bill = billAdapter.getItem(position);
            if (bill != null) {
                NavController controller = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
                if (hasReceiptList) {
                    progressBar.setVisibility(View.VISIBLE);
                    // Adds the receipt lists to the chosen bill, passing its id and timestamp; on
                    // success the bill is fetched again so the bundle carries its updated contents
                    // rather than the stale list row.
                    PosApplication.get().getBillsStorage().addToBill(
                            bill.getBillId(),
                            receiptList.getReceiptLists(),
                            bill.getTimestamp(),
                            false, null,
                            orders -> PosApplication.get().getBillsStorage().getBill(
                                bill.getBillId(),
                                billUpdate -> {
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("bill", billUpdate);
                                    bundle.putSerializable("addedToBill", true);
                                    // The calculator model is scoped to the activity, so resetting
                                    // it here clears the entry the receipts were built from before
                                    // the bill screen opens.
                                    CalculatorModel calculatorModel = new ViewModelProvider(requireActivity()).get(CalculatorModel.class);
                                    calculatorModel.setNode(null, "0");
                                    progressBar.setVisibility(android.view.View.GONE);
                                    controller.navigate(R.id.action_billListFragment_to_billFragment, bundle);
                                },
                                error -> { progressBar.setVisibility(android.view.View.GONE); }),
                            error -> { progressBar.setVisibility(android.view.View.GONE); }
                    );
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    // In browse mode nothing is changed; the bill is only reloaded and opened with
                    // addedToBill false, navigating to the destination id directly instead of
                    // through the action.
                    PosApplication.get().getBillsStorage().getBill(
                            bill.getBillId(),
                            _bill -> {
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("bill", _bill);
                                bundle.putSerializable("addedToBill", false);
                                progressBar.setVisibility(android.view.View.GONE);
                                controller.navigate(R.id.billFragment, bundle);
                            },
                            error -> { progressBar.setVisibility(android.view.View.GONE); }
                    );
                }
            }
        });
        //Set the create new bill button
        Button createBtn = view.findViewById(R.id.create);
        createBtn.setOnClickListener(v -> {
            BillsStorage billsStorage = PosApplication.get().getBillsStorage();
            // The adapter exists only after the first getBills success, so taps before the list
            // has loaded do nothing.
            if (listview.getAdapter() == null) return;
            // The name counts the listed bills plus one; with 3 bills shown it becomes the
            // new-bill prefix followed by " 4".
            String billName = this.getString(R.string.bill_new_prefix) +
                    " " + (listview.getAdapter().getCount()+1);
            SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();
            settingsStorage.getUserId();
            settingsStorage.getDeviceId();
            progressBar.setVisibility(View.VISIBLE);
            // The button is visible only when receiptList is non-null, so receiptList can be
            // dereferenced here; the receipt lists go onto a new temporary bill.
            billsStorage.addNewBill(billName, null, BillType.temporary, false, receiptList.getReceiptLists(), false, null, null, (billId, name, num, orders) -> {
                CalculatorModel calculatorModel = new ViewModelProvider(requireActivity()).get(CalculatorModel.class);
                calculatorModel.setNode(null, "0");
                billsStorage.getBill(
                        billId,
                        bill -> {
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("bill", bill);
                            bundle.putSerializable("addedToBill", true);
                            progressBar.setVisibility(android.view.View.GONE);
                            // The bill list is requested again after the new bill is created, and
                            // its result and error callbacks do nothing here.
                            PosApplication.get().getBillsStorage().getBills(
                                    result -> {},
                                    error -> {}
                            );
                            Navigation.findNavController(getActivity(), R.id.nav_host_fragment)
                                    .navigate(R.id.action_billListFragment_to_billFragment, bundle);
                        },
                        error -> { progressBar.setVisibility(android.view.View.GONE); }
                );
            }, error -> { progressBar.setVisibility(android.view.View.GONE); });
        });
        // Creating a bill only makes sense when there are receipt lists to put on it, so the
        // button is hidden in browse mode.
        if (hasReceiptList) {
            createBtn.setVisibility(View.VISIBLE);
        } else {
            createBtn.setVisibility(View.GONE);
        }
        refreshList();
        return view;

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on each return to this screen so bills changed elsewhere show their current
        // names and totals.
        refreshList();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    public void refreshList(){
        Context ctx = getContext();
        // Without a context the fragment is detached and no adapter can be built, so the reload is
        // skipped.
        if (ctx != null) {
            progressBar.setVisibility(View.VISIBLE);
            PosApplication.get().getBillsStorage().getBills(bills -> {
                        // A new adapter replaces the old one on each load instead of the existing
                        // one being updated.
                        BillAdapter adapter = new BillAdapter(ctx, bills);
                        listview.setAdapter(adapter);
                        progressBar.setVisibility(android.view.View.GONE);
                    },
                    billFetchError -> { progressBar.setVisibility(android.view.View.GONE); });
        }
    }

}
