/*
 * Lets the user pick items and append them to an existing bill. The fragment reads the bill id
 * from its arguments, clears the shared CalculatorModel, embeds a SelectorFragment in bill mode,
 * and loads the bill to show its number, name and timestamp. While resumed, it observes the
 * model's display data and redraws the item list from it. The add button parses the same data into
 * receipt items and sends them, with the stored timestamp, to the bills storage. After a
 * successful add, the bill is reloaded and the navigation stack is rebuilt so the bill screen is
 * shown.
 */
package com.braredex.client.bill.selector;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.bill.fragment.BillUtil;
import com.braredex.client.bill.model.BillId;
import com.braredex.client.bill.model.BillType;
import com.braredex.client.calculator.BigDisplayUtil;
import com.braredex.client.calculator.ButtonActionUtil;
import com.braredex.client.calculator.CalculatorModel;
import com.braredex.client.calculator.parser.Parser;
import com.braredex.client.calculator.parser.ParserUtil;
import com.braredex.client.calculator.parser.node.Node;
import com.braredex.client.cd.sender.CalculatorNotifySender;
import com.braredex.client.order.PrintOrderUtil;
import com.braredex.client.receipt.ReceiptList;
import com.braredex.client.receipt.model.ReceiptItem;
import com.braredex.client.selector.SelectorFragment;
import com.braredex.client.settings.QuickTabMode;

import java.util.ArrayList;
import java.util.List;

public class BillSelectorFragment extends Fragment {

    /**
     * Argument key under which the caller must put a Serializable BillId; onCreateView casts it
     * without checking for null.
     */
    public static final String PARAM_BILL_ID = "billId";

    private BillId billId;
    private TextView bigReceiptText;
    private ScrollView displayScroll;
    private Button buttonC;
    private Button billButton;
    private ProgressBar progressBar;
    private TextView billName;
    private ImageView billPermanentWithoutNum;
    private TextView billTemporaryNum;
    private TextView billPermanentNum;
    /**
     * Timestamp of the bill as loaded in onCreateView; it stays 0 until that load succeeds and is
     * passed to addToBill as it is.
     */
    private long timestamp;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_bill_selector, container, false);
        // getArguments() must be non-null here, otherwise this throws before any view is bound.
        billId = (BillId) getArguments().getSerializable(PARAM_BILL_ID);
        displayScroll = v.findViewById(R.id.displayScroll);
        bigReceiptText = v.findViewById(R.id.bigReceiptText);
        buttonC = v.findViewById(R.id.clearButton);
        billButton = v.findViewById(R.id.toBillButton);
        progressBar = v.findViewById(R.id.progressBar);
        billName = v.findViewById(R.id.name);
        billPermanentWithoutNum = v.findViewById(R.id.billPermanent);
        billTemporaryNum = v.findViewById(R.id.billTemporaryNum);
        billPermanentNum = v.findViewById(R.id.billPermanentNum);
        progressBar.setVisibility(View.GONE);

        // A tap when the display reads exactly "0" pops back to the bill fragment. In every case
        // it then removes one unit of the last item through buttonClear and notifies the customer
        // display.
        buttonC.setOnClickListener(v1 -> {
                    CalculatorModel model = ViewModelProviders.of(getActivity()).get(CalculatorModel.class);
                    if (model.getDisplayData().getValue() != null && model.getDisplayData().getValue().equals("0")) {
                        final NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
                        navController.popBackStack(R.id.billFragment, false);
                    }
                    ButtonActionUtil.buttonClear(this, true);
                    new CalculatorNotifySender(model, getContext()).displayUpdated();
                }
        );
        // A long press empties the whole calculator model instead of one item, then notifies the
        // customer display; returning true consumes the event so no click follows.
        buttonC.setOnLongClickListener((View.OnLongClickListener) v1 -> {
            CalculatorModel model = ViewModelProviders.of(getActivity()).get(CalculatorModel.class);
            model.clear();
            new CalculatorNotifySender(model, getContext()).displayUpdated();
            return true;
        });

        billButton.setOnClickListener((v1) -> addToBill());

        // The model is scoped to the activity, so clearing it first drops any entry left over from
        // the calculator screen before the selector starts adding items.
        clearCalculator();

        // The nested selector gets billMode=true and is placed through the child fragment manager,
        // so it is tied to this fragment's lifecycle.
        final SelectorFragment selectorFragment = new SelectorFragment();
        final Bundle bundle = new Bundle();
        bundle.putSerializable("billMode", true);
        selectorFragment.setArguments(bundle);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.selectorInner, selectorFragment)
                .commit();

        // Until the bill arrives, the number views are hidden and the name is INVISIBLE, keeping
        // its layout space, while the progress bar shows.
        progressBar.setVisibility(View.VISIBLE);
        billTemporaryNum.setVisibility(View.GONE);
        billPermanentWithoutNum.setVisibility(View.GONE);
        billPermanentNum.setVisibility(View.GONE);
        billName.setVisibility(View.INVISIBLE);
        // A permanent bill with BillUtil.NO_NUM shows only an icon, any other permanent bill shows
        // its number, and every other type shows the number in the temporary view.
        PosApplication.get().getBillsStorage().getBill(billId, (result) -> {
                    if (result.getBillType() == BillType.permanent) {
                        if (result.getBillNum() == BillUtil.NO_NUM) {
                            billPermanentWithoutNum.setVisibility(View.VISIBLE);
                        } else {
                            billPermanentNum.setVisibility(View.VISIBLE);
                            billPermanentNum.setText(Integer.toString(result.getBillNum()));
                        }
                    } else {
                        billTemporaryNum.setVisibility(View.VISIBLE);
                        billTemporaryNum.setText(Integer.toString(result.getBillNum()));
                    }
                    billName.setText(result.getName());
                    billName.setVisibility(View.VISIBLE);
                    timestamp = result.getTimestamp();
                    progressBar.setVisibility(View.GONE);
                },
                (error -> {
                    // On a failed load only the progress bar is hidden; the number views stay
                    // hidden and timestamp stays 0.
                    progressBar.setVisibility(View.GONE);
                }));
        return v;

    }

    @Override
    public void onResume() {
        super.onResume();
        final CalculatorModel model = ViewModelProviders.of(getActivity()).get(CalculatorModel.class);
        // The observer is tied to this fragment and removed in onPause, so the big display follows
        // model changes only while resumed; the direct call after it paints the current value at
        // once.
        model.getDisplayData().observe(this, s -> {
            updateBigDisplay();
        });
        updateBigDisplay();
    }

    @Override
    public void onPause() {
        super.onPause();
        final CalculatorModel model = ViewModelProviders.of(getActivity()).get(CalculatorModel.class);
        // Removing the observer here keeps the next onResume from registering a second one on the
        // same data.
        model.getDisplayData().removeObservers(this);
    }

    /**
     * Rebuilds the items by parsing the model's display text together with its stored node. Any
     * exception during parsing or conversion yields an empty list, so the display goes blank and
     * addToBill does nothing.
     */
    private List<ReceiptItem> getItems() {
        try {
            final CalculatorModel model = new ViewModelProvider(requireActivity()).get(CalculatorModel.class);
            final Node root = Parser.processNode(model.getDisplayData().getValue(), model.getNodeData().getValue());
            final ReceiptList receiptList = ParserUtil.getReceiptItem(root, model, getContext());
            return receiptList.getReceiptLists();
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * Returns true at the first item with a null tax id; an empty list gives false.
     */
    private static boolean hasItemWithoutTax(List<ReceiptItem> allReceiptItems) {
        for (final ReceiptItem receiptItem : allReceiptItems) {
            if (receiptItem.getTaxId() == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the items with prices shown, then scrolls to the bottom so the most recently added
     * item is visible.
     */
    private void updateBigDisplay() {
        final List<ReceiptItem> allReceiptItems = getItems();
        final String bigDisplay = BigDisplayUtil.generateDisplay(allReceiptItems, true);
        bigReceiptText.setText(bigDisplay);
        displayScroll.fullScroll(ScrollView.FOCUS_DOWN);
    }

    /**
     * Skips clearing when the fragment is not attached to an activity.
     */
    private void clearCalculator() {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            new ViewModelProvider(activity).get(CalculatorModel.class).clear();
        }
    }

    /**
     * A single item without a tax blocks the whole add with a toast, and an empty list is ignored.
     * Otherwise the button stays disabled and the progress bar visible until a callback below
     * re-enables the button or navigates away, so a second tap cannot send the items twice.
     */
    private void addToBill() {
        final List<ReceiptItem> allReceiptItems = getItems();
        if (hasItemWithoutTax(allReceiptItems)) {
            Toast.makeText(getContext(), R.string.missing_tax, Toast.LENGTH_SHORT).show();
        } else {
            if (!allReceiptItems.isEmpty()) {
                progressBar.setVisibility(View.VISIBLE);
                billButton.setEnabled(false);
                PosApplication.get().getBillsStorage().addToBill(billId, allReceiptItems,
                        timestamp, true, null,
                        resultOrders -> {
                            // The calculator is cleared before orders are printed, so the same
                            // items cannot be added again from this screen.
                            clearCalculator();
                            PrintOrderUtil.printOrdersWhenCreated(getActivity(), resultOrders, null);
                            PosApplication.get().getBillsStorage().getBill(billId, (billResult) -> {
                                // Requests the bill list again; its result and error are ignored
                                // here.
                                PosApplication.get().getBillsStorage().getBills((result) -> {
                                }, (exception) -> {
                                });
                                // Pops back to the calculator, pushes the simple bill list when
                                // the quick tab mode is receiptList, then opens the bill screen
                                // with the freshly loaded bill on top.
                                final NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
                                navController.popBackStack(R.id.calculatorFragment, false);
                                if (PosApplication.get().getSettingsStorage().getQuickTabMode() == QuickTabMode.receiptList) {
                                    navController.navigate(R.id.billListSimpleFragment);
                                }
                                final Bundle bundle = new Bundle();
                                bundle.putSerializable("bill", billResult);
                                navController.navigate(R.id.billFragment, bundle);
                            }, (exception) -> {
                                // On failure the progress bar is hidden, the add button is enabled
                                // again, and the user stays on this screen.
                                progressBar.setVisibility(View.GONE);
                                billButton.setEnabled(true);
                            });
                        },
                        (exception) -> {
                            // The add failed, so the items stay in the calculator and the user can
                            // try again.
                            progressBar.setVisibility(View.GONE);
                            billButton.setEnabled(true);
                        });
            }
        }
    }
}
