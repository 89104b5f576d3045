/*
 * Lists bills in a grid and lets the user send work to one of them or to a new bill, then opens
 * the bill screen. Without a BILL_MOVE argument, tapping a bill or the create button adds the
 * receipt lists from the arguments, optionally creating and printing orders. It also applies any
 * receipt cancel or delete requested in the arguments. With BILL_MOVE, the same taps move bill
 * items from the original bill into the tapped bill or a new one. Success paths fetch the
 * resulting bill and navigate to it through afterAddedToBill, every failure callback only hides
 * the progress bar, and a search box filters locally stored bills after typing pauses for half a
 * second.
 */
package com.braredex.client.bill.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.braredex.client.HideKeyboard;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.bill.model.Bill;
import com.braredex.client.bill.model.BillId;
import com.braredex.client.bill.model.BillType;
import com.braredex.client.bill.model.BillsStorage;
import com.braredex.client.calculator.CalculatorModel;
import com.braredex.client.connector.info.subject.CustomerId;
import com.braredex.client.order.PrintOrderUtil;
import com.braredex.client.receipt.ReceiptList;
import com.braredex.client.receipt.fragment.CancelReceiptFragment;
import com.braredex.client.receipt.model.ReceiptId;
import com.braredex.client.receipt.model.ReceiptValidity;

import java.util.List;
import java.util.Objects;

public class BillListAddFragment extends Fragment {
    /**
     * Argument keys read in onCreateView. KEEP_BILL_NUMBER and CUSTOMER_ID are optional and become
     * null when absent.
     */
    public static String RECEIPT_LIST = "receiptList";
    public static String CREATE_ORDERS = "createOrders";
    public static String CANCEL_RECEIPT = "cancelReceipt";
    public static String DELETE_RECEIPT = "deleteReceipt";
    public static String KEEP_BILL_NUMBER = "keepBillNumber";
    public static String CUSTOMER_ID = "customerId";

    public static String BILL_MOVE = "billMove";

    LinearLayout variableGridMain;

    /**
     * Null until the first refresh delivers bills; the create button does nothing while it is
     * null.
     */
    List<Bill> billList = null;

    Button create;

    TextView billListEmpty;

    ProgressBar progressBar;

    ConstraintLayout findBox;
    EditText findText;
    ImageView cancelFindImage;

    ReceiptList receiptList;
    boolean createOrders = true;
    ReceiptId cancelReceipt = null;
    ReceiptId deleteReceipt = null;
    Integer keepBillNumber = null;
    CustomerId customerId = null;
    /**
     * Trimmed search text. When it is empty, refreshList loads all bills through storage instead
     * of filtering the local copy.
     */
    String findTextVal = "";

    /**
     * When non-null, it switches both the grid taps and the create button from adding receipts to
     * moving bill items.
     */
    BillMoveBundle billMoveRequest;

    /**
     * Shared by every bill cell built by BillUtil.generateGrid, so the clicked view must be a
     * BillView. It reads the tapped bill's id and timestamp and shows progress until a callback
     * hides it.
     */
    private View.OnClickListener onClickListener = (view) -> {
        FragmentActivity context = BillListAddFragment.this.getActivity();
        if (context == null) {
            return;
        }
        HideKeyboard.hideKeyboard(context);
        BillView billView = (BillView) view;
        BillId billId = billView.getBillId();
        Long timestamp = billView.getTimestamp();

        NavController navController = Navigation.findNavController(context, R.id.nav_host_fragment);
        progressBar.setVisibility(ProgressBar.VISIBLE);
        // Add mode: the calculator model is cleared before the add request is sent. On success,
        // the receipt side effects run, created orders are printed, and the fresh bill is fetched
        // for navigation.
        if (billMoveRequest == null) {
            // adding by press onto bill in list
            FragmentActivity activity = getActivity();
            if (activity != null) {
                CalculatorModel calculatorModel = new ViewModelProvider(activity)
                        .get(CalculatorModel.class);
                calculatorModel.clear();
            }

            PosApplication.get().getBillsStorage().addToBill(billId, receiptList.getReceiptLists(), timestamp, createOrders, customerId, (allCreatedOrders) -> {
                // Runs before printing and before the bill is fetched, so any cancel or delete
                // requested in the arguments is applied only after the add succeeded.
                immediatelyAfterAddedToBill(context);
                PrintOrderUtil.printOrdersWhenCreated(getActivity(), allCreatedOrders, null);
                PosApplication.get().getBillsStorage().getBill(billId, (bill) -> {
                    afterAddedToBill(bill, navController);
                }, (error) -> {
                    progressBar.setVisibility(ProgressBar.GONE);
                });
            }, (error) -> {
                progressBar.setVisibility(ProgressBar.GONE);
            });
        } else {
            // moving bill items between 2 sources
            PosApplication.get().getBillsStorage().moveBillItems(
                    billMoveRequest.getOriginalBillId(),
                    billMoveRequest.getOriginalBillItems(),
                    billMoveRequest.getOriginalTimestamp(),
                    billView.getBillId(),
                    billMoveRequest.getDestinationBillItems(),
                    (billId_, timestamp_) -> {
                        // In move mode the destination is the tapped bill, so its id is used to
                        // fetch the result.
                        PosApplication.get().getBillsStorage().getBill(billId, (bill) -> {
                            afterAddedToBill(bill, navController);
                        }, (error) -> {
                            progressBar.setVisibility(ProgressBar.GONE);
                        });
                    }, (error) -> {
                        progressBar.setVisibility(ProgressBar.GONE);
                    }
            );
        }
    };

    public BillListAddFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The reads below call getArguments() directly, so the fragment must be opened with an
        // arguments bundle.
        receiptList = (ReceiptList) (getArguments() != null ? getArguments().getSerializable(RECEIPT_LIST) : null);
        createOrders = getArguments().getBoolean(CREATE_ORDERS, true);
        cancelReceipt = ReceiptId.fromString(getArguments().getString(CANCEL_RECEIPT, null));
        deleteReceipt = ReceiptId.fromString(getArguments().getString(DELETE_RECEIPT, null));
        // containsKey decides between null and a number, since getInt alone would turn an absent
        // key into 0.
        keepBillNumber = getArguments().containsKey(KEEP_BILL_NUMBER) ? getArguments().getInt(KEEP_BILL_NUMBER) : null;
        customerId = getArguments().containsKey(CUSTOMER_ID) ? CustomerId.fromString(getArguments().getString(CUSTOMER_ID)) : null;

        billMoveRequest = (BillMoveBundle) getArguments().getSerializable(BILL_MOVE);

        View view = inflater.inflate(R.layout.fragment_bill_list_add, container, false);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        progressBar.setVisibility(ProgressBar.GONE);

        billListEmpty = (TextView) view.findViewById(R.id.billListEmpty);
        billListEmpty.setVisibility(View.GONE);

        variableGridMain = (LinearLayout) view.findViewById(R.id.variableGridMain);

        create = (Button) view.findViewById(R.id.create);
        // In add mode this creates a new bill, first asking for a name when the rename-on-create
        // setting is on. In move mode it moves the items with a null destination and opens the
        // bill whose id the callback returns.
        create.setOnClickListener((v) -> {
            if (billList == null) {
                return;
            }

            FragmentActivity context = BillListAddFragment.this.getActivity();
            if (context == null) {
                return;
            }
            NavController navController = Navigation.findNavController(context, R.id.nav_host_fragment);

            if (billMoveRequest == null) {
                if (PosApplication.get().getSettingsStorage().isRenameBillWhenCreated()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    final EditText input = new EditText(getContext());
                    builder.setMessage(getResources().getString(R.string.bill_enter_bill_name));
                    builder.setView(input);
                    // The entered text is passed as is, so an empty entry reaches createBill as an
                    // empty string rather than null and does not get the default prefix.
                    builder.setPositiveButton(R.string.ok, (di, i) -> {
                        String newBillName = input.getText().toString();
                        progressBar.setVisibility(ProgressBar.VISIBLE);
                        this.createBill(newBillName, context, navController);
                    });
                    // Cancel closes the dialog without creating a bill or showing progress.
                    builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
                    });
                    builder.show();
                } else {
                    progressBar.setVisibility(ProgressBar.VISIBLE);
                    this.createBill(null, context, navController);
                }
            } else {
                progressBar.setVisibility(ProgressBar.VISIBLE);
                PosApplication.get().getBillsStorage().moveBillItems(
                        billMoveRequest.getOriginalBillId(),
                        billMoveRequest.getOriginalBillItems(),
                        billMoveRequest.getOriginalTimestamp(),
                        null,
                        billMoveRequest.getDestinationBillItems(),
                        (billId_, timestamp_) -> {
                            PosApplication.get().getBillsStorage().getBill(billId_, (bill) -> {
                                afterAddedToBill(bill, navController);
                            }, (error) -> {
                                progressBar.setVisibility(ProgressBar.GONE);
                            });
                        }, (error) -> {
                            progressBar.setVisibility(ProgressBar.GONE);
                        }
                );
            }
        });

        findBox = (ConstraintLayout) view.findViewById(R.id.findBox);
        findBox.setVisibility(View.GONE);
        findText = (EditText) view.findViewById(R.id.findText);
        cancelFindImage = (ImageView) view.findViewById(R.id.cancelFind);
        cancelFindImage.setOnClickListener((v) -> {
            cancelFind();
        });

        if (BillListAddFragment.this.getActivity() != null) {
            // Debounces the search: each changed keystroke cancels the pending refresh and
            // schedules a new one 500 ms later. Typing "abc" quickly therefore triggers one
            // refresh with "abc". The Handler is bound to the thread running onCreateView.
            Handler handler = new Handler();
            Runnable runnable = () -> {
                findTextVal = findText.getText().toString().trim();
                refreshList();
            };
            findText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Compares the raw text with the trimmed value. Clearing the box from
                    // cancelFind, when findTextVal is already empty, therefore schedules nothing.
                    if (!Objects.equals(findTextVal, s.toString())) {
                        handler.removeCallbacks(runnable);
                        handler.postDelayed(runnable, 500);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }

        // Loads the grid once here; onResume calls refreshList again.
        refreshList();

        return view;
    }

    /**
     * Creates a temporary bill from the receipt lists. A null name goes as is into the first
     * argument, while the second falls back to the localized new-bill prefix. On success it runs
     * the receipt side effects, clears the calculator, prints created orders, then fetches and
     * opens the bill.
     */
    private void createBill(String billName, FragmentActivity context, NavController navController) {
        BillsStorage billsStorage = PosApplication.get().getBillsStorage();
        billsStorage.addNewBill(billName, billName == null ? getString(R.string.bill_new_prefix) : billName, BillType.temporary, false, receiptList.getReceiptLists(), createOrders,
                keepBillNumber, customerId,
                (billId, timestamp, createdBy, allOrders) -> {
                    immediatelyAfterAddedToBill(context);
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        CalculatorModel calculatorModel = new ViewModelProvider(activity)
                                .get(CalculatorModel.class);
                        calculatorModel.clear();
                    }
                    PrintOrderUtil.printOrdersWhenCreated(getActivity(), allOrders, null);
                    billsStorage.getBill(billId, (bill) -> {
                        afterAddedToBill(bill, navController);
                    }, (error) -> {
                        progressBar.setVisibility(ProgressBar.GONE);
                    });
                }, (error) -> {
                    progressBar.setVisibility(ProgressBar.GONE);
                });
    }

    /**
     * Applies the receipt actions passed in the arguments. Both may run, and each is skipped when
     * its id is null.
     */
    private void immediatelyAfterAddedToBill(FragmentActivity context) {
        if (cancelReceipt != null) {
            CancelReceiptFragment.cancelNegative(context, cancelReceipt, true);
        }
        if (deleteReceipt != null) {
            CancelReceiptFragment.updateReceiptValidity(context, deleteReceipt, ReceiptValidity.deleted);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshList();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.bill_list_add_menu, menu);
    }

    /**
     * Passes the bill and an addedToBill flag to the bill screen and resets the calculator node to
     * null with value "0". It also starts a bills reload whose result and errors are ignored.
     */
    private void afterAddedToBill(Bill bill, NavController navController) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("bill", bill);
        bundle.putSerializable("addedToBill", true);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            CalculatorModel calculatorModel = new ViewModelProvider(activity)
                    .get(CalculatorModel.class);
            calculatorModel.setNode(null, "0");
        }
        PosApplication.get().getBillsStorage().getBills((_bills) -> {
        }, (error) -> {
        });
        progressBar.setVisibility(ProgressBar.GONE);

        // Navigation throws IllegalArgumentException when the current destination has no such
        // action, such as when it is no longer this list; that case is only logged.
        try {
            navController.navigate(R.id.action_billListFragment_to_billFragment, bundle);
        } catch (IllegalArgumentException e) {
            Log.i("navigate", "different location", e);
        }
    }

    /**
     * Does nothing without a context. With no search text, it loads bills asynchronously behind a
     * progress indicator and shows the empty label when none come back. With search text, it
     * filters the synchronous local copy, and the empty label stays hidden even when nothing
     * matches.
     */
    public void refreshList() {
        Context context = getContext();
        if (context != null) {
            if (findTextVal.isEmpty()) {
                progressBar.setVisibility(ProgressBar.VISIBLE);
                PosApplication.get().getBillsStorage().getBills((bills) -> {
                    BillUtil.orderBillList(bills);
                    // Storing the list enables the create button.
                    billList = bills;
                    BillUtil.generateGrid(context, variableGridMain, bills, null, onClickListener);
                    progressBar.setVisibility(ProgressBar.GONE);
                    if (bills.size() == 0) {
                        billListEmpty.setVisibility(View.VISIBLE);
                    } else {
                        billListEmpty.setVisibility(View.GONE);
                    }
                }, (error) -> {
                    progressBar.setVisibility(ProgressBar.GONE);
                });
            } else {
                List<Bill> bills = PosApplication.get().getBillsStorage().loadFromLocal();
                bills = BillUtil.filterSearch(bills, findTextVal);
                BillUtil.orderBillList(bills);
                billList = bills;
                BillUtil.generateGrid(context, variableGridMain, bills, null, onClickListener);
                billListEmpty.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The find item toggles the search box, and the create button is hidden while searching.
        switch (item.getItemId()) {
            case R.id.menu_main_find:
                if (findBox.getVisibility() == View.VISIBLE) {
                    cancelFind();
                } else {
                    findBox.setVisibility(ConstraintLayout.VISIBLE);
                    create.setVisibility(Button.GONE);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * findTextVal is reset before setText so the resulting text-change event matches it and no
     * delayed refresh is queued. refreshList then reloads the full list directly.
     */
    private void cancelFind() {
        create.setVisibility(Button.VISIBLE);
        findBox.setVisibility(ConstraintLayout.GONE);
        findTextVal = "";
        findText.setText("");
        refreshList();
    }

}
