/*
 * Shows the items of a sale about to be made, lets the user edit them, and turns them into a
 * stored receipt or hands them to the bill screen. The item list arrives as the "receiptList"
 * argument, and every editing handler changes it in place. After each change, updateReceiptTable
 * rebuilds the table and the buttons and copies the list back into the activity-wide
 * CalculatorModel. Three flags pick the table mode: edit (expanded), per-item discount and tax
 * exempt; the discount and exempt modes only take effect inside edit mode. Customer data comes
 * from CalculatorModel, is observed between onResume and onPause, and starts a remote lookup of
 * loyalty points.
 */
package com.braredex.client.prepare;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.braredex.Util;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.bill.fragment.BillChangeNumDialog;
import com.braredex.client.bill.fragment.BillListAddFragment;
import com.braredex.client.calculator.CalculatorModel;
import com.braredex.client.calculator.GroupUtil;
import com.braredex.client.cd.sender.CalculatorNotifySender;
import com.braredex.client.connector.info.Company;
import com.braredex.client.connector.info.PremiumType;
import com.braredex.client.connector.info.SubscriptionType;
import com.braredex.client.connector.info.item.Item;
import com.braredex.client.connector.info.subject.CustomerId;
import com.braredex.client.connector.info.tax.Tax;
import com.braredex.client.connector.info.tax.TaxType;
import com.braredex.client.country.CountryService;
import com.braredex.client.country.DisplayCurrencyFormat;
import com.braredex.client.country.ValidateException;
import com.braredex.client.customer.CustomerData;
import com.braredex.client.customer.CustomerNav;
import com.braredex.client.customer.model.CustomerModel;
import com.braredex.client.dialog.QuantityDialog;
import com.braredex.client.loyalty.LoyaltyCalculator;
import com.braredex.client.order.OrderCreationType;
import com.braredex.client.print.GeneralPrint;
import com.braredex.client.print.paper.Paper;
import com.braredex.client.receipt.ReceiptList;
import com.braredex.client.receipt.ReceiptModel;
import com.braredex.client.receipt.ReceiptSender;
import com.braredex.client.receipt.generator.ReceiptItemPrint;
import com.braredex.client.receipt.model.Receipt;
import com.braredex.client.receipt.model.ReceiptFactory;
import com.braredex.client.receipt.model.ReceiptItem;
import com.braredex.client.receipt.model.ReceiptItemType;
import com.braredex.client.report.TestUserDialog;
import com.braredex.client.rights.Right;
import com.braredex.client.rights.RightUtil;
import com.braredex.client.settings.SettingsStorage;
import com.braredex.client.storage.DbInsertException;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.threeten.bp.Instant;

public class PrepareReceiptFragment extends Fragment {
    private Button createReceipt;
    private Button addToBill;
    private Button addDiscount;
    private Button addExempt;
    private Button addReceiptDiscount;
    private Button buttonBack;
    private Button buttonAddCustomer;
    private Button buttonEdit;
    private Button buttonAddNumber;
    private TextView tvBillNumber;
    private TextView customerView;
    private TextView amountTextView;
    private TextView amountSalesTaxView;
    private TableLayout receiptTable;
    private TextView textSelectTax;
    /**
     * Time of the last finger lift on the scroll view; a second lift within 500 ms of it counts as
     * a double tap that opens edit mode.
     */
    private Instant lastReceiptTouch;
    private ReceiptList receiptList;
    private LinearLayout buttonsLayout;
    private LinearLayout orderInfoLayout;
    /**
     * True when the calculator-entered item has no tax yet. Create is then disabled until a tax is
     * picked, and the menu shows the rename entry.
     */
    private boolean selectTax;

    /**
     * Edit mode: rows lose the total and tax columns and gain buttons. The start value comes from
     * settings in onCreateView.
     */
    private boolean expandedReceiptTable = false;
    /**
     * Discount-pick mode inside edit mode. changeEditMode and the discount dialog callbacks set it
     * back to false.
     */
    private boolean discountReceiptTable = false;
    /**
     * Tax-exempt toggle mode inside edit mode; the exempt button flips it and changeEditMode
     * clears it.
     */
    private boolean exemptReceiptTable = false;
    /**
     * Set after one successful password check, so later discount presses skip the dialog for as
     * long as this fragment instance lives.
     */
    private boolean discountAllowed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called and this screen's menu is shown.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The list is taken from the arguments and then changed in place. getArguments() is used
        // without a null check, so the fragment must be opened with a "receiptList" entry.
        receiptList = (ReceiptList) getArguments().getSerializable("receiptList");
        Company company = PosApplication.get().getSettingsStorage().getCompany();
        View view = inflater.inflate(R.layout.fragment_prepare_receipt, container, false);

        customerView = view.findViewById(R.id.customerView);
        customerView.setOnClickListener((bv) -> {
            // Loyalty discounts and the cached loyalty balance are dropped before leaving, since
            // another customer may be chosen; onResume reloads the customer through
            // updateCustomerData on return.
            DiscountCalc.removeLoyaltyDiscounts(receiptList.getReceiptLists());
            CalculatorModel calculatorModel = ViewModelProviders.of(getActivity()).get(CalculatorModel.class);
            CustomerModel customerModel = CustomerModel.getInstance(getActivity());
            // Preselects the current customer on the customer screen, or none if no customer is
            // set.
            customerModel.setCustomerId(calculatorModel.getCustomerData().getValue() != null ? calculatorModel.getCustomerData().getValue().getCustomerId() : null);
            calculatorModel.setCustomerLoyaltyPoints(null);
            NavController navCtrl = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
            navCtrl.navigate(R.id.customerFragment, new Bundle());
        });

        amountTextView = view.findViewById(R.id.amount);
        amountSalesTaxView = view.findViewById(R.id.amountSalesTax);
        textSelectTax = view.findViewById(R.id.textSelectTax);
        buttonsLayout = view.findViewById(R.id.buttons);
        orderInfoLayout = view.findViewById(R.id.order_info);
        // On this screen the button row is shown and the order-info block is hidden.
        buttonsLayout.setVisibility(View.VISIBLE);
        orderInfoLayout.setVisibility(View.GONE);

        buttonBack = view.findViewById(R.id.back);
        buttonBack.setOnClickListener((bv) -> {
            NavController navCtrl = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
            navCtrl.popBackStack();
        });

        addToBill = view.findViewById(R.id.addToBill);
        addToBill.setOnClickListener((bv) -> {
            addToBill();
        });
        // Only the visibility of add-to-bill follows the settings; this file never changes its
        // enabled state.
        showEnableAddToBill();

        FragmentActivity activity = getActivity();
        addDiscount = view.findViewById(R.id.buttonDiscount);
        addDiscount.setOnClickListener((bv) -> {
            // A user without the addDiscount right gets a password dialog; after one success,
            // discountAllowed lets later presses through without asking.
            boolean allowedWithoutPassword = discountAllowed || RightUtil.testRight(Right.addDiscount);
            if (allowedWithoutPassword) {
                showAddDiscount();
                return;
            }

            TestUserDialog dialog = TestUserDialog.create(new Right[]{Right.addDiscount});
            dialog.setOnAllowed(extra -> {
                discountAllowed = true;
                showAddDiscount();
            });
            // activity was captured when the view was built, and the dialog is only shown if it
            // was non-null then.
            if (activity != null) {
                dialog.show(activity);
            }
        });
        addDiscount.setVisibility(View.GONE);

        addExempt = view.findViewById(R.id.buttonAddExempt);
        addExempt.setOnClickListener((bv) -> {
            // Toggles exempt mode. The exempt button itself is visible only in edit mode outside
            // discount mode, as set in updateReceiptTable.
            exemptReceiptTable = !exemptReceiptTable;
            updateReceiptTable();
        });
        addExempt.setVisibility(View.GONE);

        buttonEdit = view.findViewById(R.id.buttonEdit);
        buttonEdit.setOnClickListener((bv) -> {
            changeEditMode();
        });

        addReceiptDiscount = view.findViewById(R.id.buttonAddReceiptDiscount);
        addReceiptDiscount.setVisibility(View.GONE);
        addReceiptDiscount.setOnClickListener((bv) -> {
            // Existing discounts are removed before the whole-receipt discount dialog opens, so
            // the new receipt discount does not stack on them.
            DiscountCalc.removeDiscounts(receiptList.getReceiptLists());
            DiscountCalc.showDiscountDialogForReceipt(receiptList.getReceiptLists(), getActivity(), () -> {
                discountReceiptTable = false;
                updateReceiptTable();
            });
        });

        buttonAddCustomer = view.findViewById(R.id.buttonAddCustomer);
        buttonAddCustomer.setVisibility(View.GONE);
        buttonAddCustomer.setOnClickListener((v) -> {
            CustomerNav.goToCustomerScreen(getActivity());
        });

        tvBillNumber = view.findViewById(R.id.billNumber);
        tvBillNumber.setVisibility(View.GONE);

        buttonAddNumber = view.findViewById(R.id.buttonAddNumber);
        buttonAddNumber.setVisibility(View.GONE);
        buttonAddNumber.setOnClickListener(v -> {
            // Starts with an empty number. The chosen number is stored on CalculatorModel, so
            // createReceipt picks it up and the label shows it again after a rebuild.
            BillChangeNumDialog d = BillChangeNumDialog.create("");
            d.setOnNumberChange((n, no) -> {
                CalculatorModel calculatorModel = ViewModelProviders.of(getActivity()).get(CalculatorModel.class);
                calculatorModel.setBillNumber(no);
                tvBillNumber.setText(Integer.toString(no));
                tvBillNumber.setVisibility(View.VISIBLE);
            });
            d.show(getActivity());
        });

        createReceipt = view.findViewById(R.id.create_receipt);
        createReceipt.setOnClickListener((bv) -> {
            createReceipt();
        });
        // Enabled state and visibility both follow the create-receipt setting; the tax selection
        // below may disable the button again.
        enableCreateReceipt();
        showCreateReceipt();

        receiptTable = view.findViewById(R.id.receiptTable);
        expandedReceiptTable = PosApplication.get().getSettingsStorage().isExpandReceiptTable();
        ScrollView scrollView = view.findViewById(R.id.prepareReceiptScrollView);
        // Detects a double tap. An ACTION_UP within 500 ms of the stored one enters edit mode if
        // it is not already on; otherwise the time is stored. For example, lifts at 1000 ms and
        // 1400 ms open edit mode, while lifts at 1000 and 1600 only store 1600. Returning false
        // lets scrolling go on.
        scrollView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (lastReceiptTouch != null && (Instant.now().toEpochMilli() - lastReceiptTouch.toEpochMilli() <= 500)) {
                    if (!expandedReceiptTable) {
                        changeEditMode();
                    }
                } else {
                    lastReceiptTouch = Instant.now();
                }
            }
            return false;
        });


        // Only the first calculator-type item is checked, and a tax choice is required when it
        // carries no tax id.
        ReceiptItem calculatorReceiptItem = getReceiptItem(ReceiptItemType.calculator);
        selectTax = calculatorReceiptItem != null && calculatorReceiptItem.getTaxId() == null;
        LinearLayout taxLayout = view.findViewById(R.id.taxLayout);
        // While a tax is required, create is disabled and add-to-bill hidden until a radio button
        // is clicked.
        if (selectTax) {
            createReceipt.setEnabled(false);
            addToBill.setVisibility(View.GONE);
            taxLayout.setVisibility(View.VISIBLE);
            RadioGroup radioGroup = view.findViewById(R.id.textSelectTaxRadioGroup);
            // One radio button per non-deleted company tax. A click re-applies the settings to
            // both buttons, sets that tax on the calculator item, drops existing discounts and
            // redraws.
            for (Tax t : company.getTaxes()) {
                if (!t.isDeleted()) {
                    RadioButton button = new RadioButton(getContext());
                    button.setText(t.getName());
                    radioGroup.addView(button);
                    button.setOnClickListener(v -> {
                        enableCreateReceipt();
                        showEnableAddToBill();
                        ReceiptItem receiptItem = getReceiptItem(ReceiptItemType.calculator);
                        if (receiptItem != null) {
                            receiptItem = receiptItem.updateTax(t);
                            updateReceiptItem(receiptItem);
                        }
                        DiscountCalc.removeDiscounts(receiptList.getReceiptLists());
                        updateReceiptTable();
                    });
                }
            }
            // With exactly one usable tax, it is picked automatically by simulating a click.
            if (radioGroup.getChildCount() == 1) {
                radioGroup.getChildAt(0).performClick();
            }
        } else {
            enableCreateReceipt();
            showEnableAddToBill();
            taxLayout.setVisibility(View.GONE);
        }

        // Loyalty points per item are computed before the first draw, so the table can show them.
        LoyaltyCalculator.updateGainPoints(receiptList.getReceiptLists());
        updateReceiptTable();

        SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();
        boolean skipButton = settingsStorage.isSkipPrepareReceiptScreenButton();
        // With the skip setting the screen acts at once. It creates the receipt if that button is
        // enabled and visible, or else adds to the bill if that button is.
        if (skipButton) {
            if (createReceipt.isEnabled() && createReceipt.getVisibility() == View.VISIBLE) {
                createReceipt();
                return view;
            } else if (addToBill.isEnabled() && addToBill.getVisibility() == View.VISIBLE) {
                addToBill();
            }
        }
        return view;
    }

    /**
     * Shows the customer name and asks the connector service for that customer's loyalty points; a
     * null customer hides the view. The error callback does nothing, so on failure the name is
     * shown without points.
     */
    private void updateCustomerData(CustomerData customerData) {
        if (customerData != null) {
            customerView.setVisibility(View.VISIBLE);
            customerView.setText(customerData.getCustomerName());

            SettingsStorage storage = PosApplication.get().getSettingsStorage();
            String apiKey = storage.getApiKey();
            Context context = getContext();
            // Skipped when the fragment is detached. The callback also uses this context for
            // suggestions and toasts; an answer that comes after the user left the screen is dropped.
            if (context != null) {
                PosApplication.get().getConnectorService().getCustomer(apiKey, customerData.getCustomerId(), (customer, loyaltyPoints) -> {
                    // The answer arrives asynchronously. Once the fragment is no longer added,
                    // getActivity() may be null, so the result is ignored.
                    if (!isAdded()) {
                        return;
                    }
                    CalculatorModel calculatorModel = ViewModelProviders.of(getActivity()).get(CalculatorModel.class);
                    calculatorModel.setCustomerLoyaltyPoints(loyaltyPoints);

                    Company company = PosApplication.get().getSettingsStorage().getCompany();
                    PremiumType premium = company.getComputedPremiumType();

                    // Only companies with a premium type other than none and a business
                    // subscription get suggested loyalty discounts.
                    if (premium != PremiumType.none && company.getSubscriptionType() == SubscriptionType.business) {
                        List<ReceiptItem> receiptList = this.receiptList.getReceiptLists();
                        List<ReceiptItem> loyalties = LoyaltyCalculator.suggestDiscounts(receiptList, loyaltyPoints, context);
                        if (!loyalties.isEmpty()) {
                            // Discounts are removed only when suggestions replace them; with no
                            // suggestions, the current discounts stay.
                            DiscountCalc.removeDiscounts(receiptList);
                            receiptList.addAll(loyalties);
                        }
                    } else {
                        // warn if positive or negative loyalty points are to be placed on customer's account
                        LoyaltyCalculator.SumPoints sumPoints = LoyaltyCalculator.getSumPoints(receiptList.getReceiptLists());
                        if (sumPoints.getSumPlus().compareTo(BigDecimal.ZERO) > 0 || sumPoints.getSumMinus().compareTo(BigDecimal.ZERO) > 0) {
                            // still add gain points, but no autocreate discounts
                            Toast.makeText(context, R.string.loyalty_business, Toast.LENGTH_SHORT).show();
                        }
                    }
                    updateReceiptTable();
                }, bad -> {
                });
            }
        } else {
            customerView.setVisibility(View.GONE);
        }
    }

    /**
     * Toggles discount mode. With a single item and no modifiers there is nothing to choose, so
     * that item's discount dialog opens directly instead. The final redraw runs at once, and the
     * dialog callback redraws again after a discount is set.
     */
    private void showAddDiscount() {
        if (discountReceiptTable) {
            discountReceiptTable = false;
        } else if (receiptList.getReceiptLists().size() == 1 && ModifierHelper.getModifiersCount(receiptList.getReceiptLists()) == 0) {
            DiscountCalc.showDiscountDialogForItem(
                    receiptList.getReceiptLists().get(0),
                    receiptList.getReceiptLists(),
                    getActivity(),
                    () -> {
                        discountReceiptTable = false;
                        updateReceiptTable();
                    });
        } else {
            discountReceiptTable = true;
        }
        updateReceiptTable();
    }

    /**
     * Enabled state follows isShowCreateReceipt. showCreateReceipt uses the same setting for
     * visibility, so a hidden button is also disabled.
     */
    private void enableCreateReceipt() {
        SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();
        boolean viewCreateReceipt = settingsStorage.isShowCreateReceipt();

        createReceipt.setEnabled(viewCreateReceipt);
    }

    private void showCreateReceipt() {
        SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();
        boolean viewCreateReceipt = settingsStorage.isShowCreateReceipt();

        createReceipt.setVisibility(viewCreateReceipt ? View.VISIBLE : View.GONE);
    }

    private void showEnableAddToBill() {
        SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();
        boolean viewAddToBill = settingsStorage.isShowAddToBill();

        addToBill.setVisibility(viewAddToBill ? View.VISIBLE : View.GONE);
    }

    /**
     * A null value hides the view; otherwise the formatted amount is shown with a "+ " prefix as
     * tax added on top of the total.
     */
    private void updateSalexTax(final BigDecimal value) {
        if (value != null) {
            amountSalesTaxView.setText("+ " + DisplayCurrencyFormat.formatAmount(value));
            amountSalesTaxView.setVisibility(View.VISIBLE);
        } else {
            amountSalesTaxView.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds everything from receiptList: one row per non-modifier item, the mode buttons of
     * each row, the visibility of the screen buttons, the bill number, the totals and the customer
     * line. Every handler that changes the list calls this afterwards. It also copies the list
     * into CalculatorModel and calls CalculatorNotifySender.displayUpdated, so skipping it leaves
     * the screen and the calculator out of step.
     */
    private void updateReceiptTable() {
        Context context = getContext();
        SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();
        Company company = settingsStorage.getCompany();

        if (selectTax) {
            ReceiptItem receiptItem = getReceiptItem(ReceiptItemType.calculator);
            if (receiptItem != null) {
                String itemName = receiptItem.getName();
                // The label names the calculator item whose tax is being chosen.
                textSelectTax.setText(getResources().getText(R.string.select_tax) + " (" + itemName + ")");
            }
        }

        receiptTable.removeAllViews();
        // Column 3 is the name column, allowed to shrink so long names take the squeeze instead of
        // the number columns.
        receiptTable.setColumnShrinkable(3, true);
        int rowCount = 0;
        // Modifiers get no row of their own; their names are appended to the parent row's note,
        // matched by parent receipt item id.
        boolean withModifiers = receiptList.getReceiptLists().stream().anyMatch(ri -> ri.getReceiptItemType() == ReceiptItemType.modifier);
        // i runs over the full list including modifiers, so it is the true list position that the
        // row's buttons write back to.
        for (int i = 0; i < receiptList.getReceiptLists().size(); i++) {
            ReceiptItem item = receiptList.getReceiptLists().get(i);
            if (item.getReceiptItemType() == ReceiptItemType.modifier) {
                continue;
            }

            // Row order: quantity, "x", unit price, name, then total and tax percent outside edit
            // mode. Items without a quantity leave the quantity and "x" cells empty.
            TextView textQuantity = createTextView(true);
            if (item.getQuantity() != null) {
                textQuantity.setText(item.getQuantity().toPlainString());
            }

            TextView textX = createTextView(false);
            if (item.getQuantity() != null) {
                textX.setText("x");
            }

            TextView textItemPrice = createTextView(true);
            if (item.getItemPrice() != null) {
                textItemPrice.setText(item.getItemPrice().toPlainString());
            }

            TextView textName = createTextView(false);
            // Exempt items get "<E> " in front of the name.
            String exemptText = item.getTaxType() == TaxType.TAX_EXEMPT ? "<E> " : "";
            String noteText = item.getNote() != null ? "[" + item.getNote() + "]" : "";
            if (withModifiers) {
                for (ReceiptItem ri2 : receiptList.getReceiptLists()) {
                    if (ri2.getReceiptItemType() == ReceiptItemType.modifier && ri2.getParentReceiptItemId().equals(item.getReceiptItemId())) {
                        noteText += "[" + ri2.getName() + "]";
                    }
                }
            }
            CalculatorModel calculatorModel = ViewModelProviders.of(getActivity()).get(CalculatorModel.class);
            // Points are shown only when a customer is set and the points are non-zero. The value
            // is per-unit points times quantity; for example, 5 points and quantity 3 give "+15".
            // Negative values carry their own sign, so only positive ones get a "+".
            if (calculatorModel.getCustomerData().getValue() != null && item.getLoyaltyPoints() != null && item.getQuantity() != null && item.getLoyaltyPoints().compareTo(BigDecimal.ZERO) != 0) {
                String plus = item.getLoyaltyPoints().compareTo(BigDecimal.ZERO) > 0 ? "+" : "";
                noteText += String.format(" (%s: %s%s)", getResources().getString(R.string.loyalty_points), plus, item.getLoyaltyPoints().multiply(item.getQuantity()).stripTrailingZeros().toPlainString());
            }

            textName.setText(exemptText + item.getName() + noteText);
            TextView textTotal = createTextView(true);
            textTotal.setText(DisplayCurrencyFormat.formatAmount(item.getBasePrice()));

            TextView textTaxPercent = createTextView(true);
            if (item.getTaxPercent() != null && (item.getTaxType() == TaxType.ADDED_TO_PRICE || item.getTaxType() == TaxType.INCLUDED_IN_PRICE)) {
                // The tax percent is stored as a fraction, so 0.21 becomes "21%". Only taxes added
                // to or included in the price show it.
                textTaxPercent.setText(item.getTaxPercent().multiply(new BigDecimal("100")).stripTrailingZeros().toPlainString() + "%");
            }

            TableRow row = new TableRow(context);
            receiptTable.addView(row, rowCount++);

            row.addView(textQuantity);
            row.addView(textX);
            row.addView(textItemPrice);
            row.addView(textName);

            // Edit mode drops the total and tax columns to make room for the buttons.
            if (!expandedReceiptTable) {
                row.addView(textTotal);
                row.addView(textTaxPercent);
            }

            // Plain edit mode: minus and plus for normal items, minus and note for discount rows.
            // A long press on plus or minus opens a quantity dialog.
            if (expandedReceiptTable && !discountReceiptTable && !exemptReceiptTable) {

                Button plusMinus = new Button(getContext());
                plusMinus.setBackgroundTintList(AppCompatResources.getColorStateList(getContext(), R.color.editReceiptButton));
                plusMinus.setText("-");

                row.addView(plusMinus);

                // The lambdas need effectively final copies of the loop index and item. The index
                // stays valid only because every handler ends with a full rebuild.
                int iForDialog = i;
                ReceiptItem itemForDialog = item;
                plusMinus.setOnLongClickListener((v) -> updateQuantityShowDialog(itemForDialog, company, iForDialog));
                plusMinus.setOnClickListener((et) -> {
                    // For normal items, whole quantities go down by one and fractional ones go
                    // straight to zero, since they cannot be stepped: 3 becomes 2, 0.75 becomes 0.
                    // A result below zero, such as from 0, is ignored. Otherwise the item's
                    // discounts are cleaned up through DiscountCalc and the modifier quantities
                    // follow the new parent quantity.
                    if (itemForDialog.getReceiptItemType() != ReceiptItemType.discount) {
                        ReceiptItem newItem;
                        if (!hasDecimalValues(itemForDialog.getQuantity())) {
                            newItem = itemForDialog.plusQuantity(new BigDecimal(-1), company.getTax(itemForDialog.getTaxId()));
                        } else {
                            newItem = itemForDialog.updateQuantity(BigDecimal.ZERO, company.getTax(itemForDialog.getTaxId()));
                        }
                        if (newItem.getQuantity().compareTo(BigDecimal.ZERO) >= 0) {
                            this.receiptList.getReceiptLists().set(iForDialog, newItem);
                            DiscountCalc.removeDiscountForItemIfExists(itemForDialog, this.receiptList.getReceiptLists());
                            DiscountCalc.removeDiscountWithoutItemIfExists(this.receiptList.getReceiptLists());
                            ModifierHelper.updateQuantityForModifiers(newItem.getReceiptItemId(), newItem.getQuantity(), this.receiptList.getReceiptLists());
                        }
                    } else {
                        // Minus on a discount row deletes it, then modifiers left without a parent
                        // are removed.
                        this.receiptList.getReceiptLists().remove(iForDialog);
                        ModifierHelper.removeModifiersWithoutParent(this.receiptList.getReceiptLists());
                    }
                    updateReceiptTable();
                });

                // item with decimal values cannot be incremented
                if (item.getReceiptItemType() != ReceiptItemType.discount && !hasDecimalValues(item.getQuantity())) {
                    Button plusPlus = new Button(getContext());
                    plusPlus.setBackgroundTintList(AppCompatResources.getColorStateList(getContext(), R.color.editReceiptButton));

                    plusPlus.setText("+");
                    row.addView(plusPlus);

                    plusPlus.setOnLongClickListener((v) -> updateQuantityShowDialog(itemForDialog, company, iForDialog));
                    plusPlus.setOnClickListener((et) -> {
                        // Same bookkeeping as the minus button, adding one.
                        ReceiptItem newItem = itemForDialog.plusQuantity(new BigDecimal(1), company.getTax(itemForDialog.getTaxId()));
                        this.receiptList.getReceiptLists().set(iForDialog, newItem);
                        DiscountCalc.removeDiscountForItemIfExists(itemForDialog, this.receiptList.getReceiptLists());
                        DiscountCalc.removeDiscountWithoutItemIfExists(this.receiptList.getReceiptLists());
                        ModifierHelper.updateQuantityForModifiers(newItem.getReceiptItemId(), newItem.getQuantity(), this.receiptList.getReceiptLists());
                        updateReceiptTable();
                    });
                }

                // Discount rows get a note button. The edited note replaces the item at its list
                // index through updateNote.
                if (item.getReceiptItemType() == ReceiptItemType.discount) {
                    Button button = new Button(getContext());
                    button.setBackgroundTintList(AppCompatResources.getColorStateList(getContext(), R.color.editReceiptButton));
                    button.setText(getResources().getString(R.string.note_shortcut));
                    row.addView(button);
                    button.setOnClickListener((b) -> {
                        Context contextAlert = getContext();
                        // Returns early when the fragment is detached, since the dialog builder
                        // needs a context.
                        if (contextAlert == null) {
                            return;
                        }

                        AlertDialog.Builder alert = new AlertDialog.Builder(contextAlert);

                        final EditText editText = new EditText(getContext());
                        editText.setText(itemForDialog.getNote() != null ? itemForDialog.getNote() : "");
                        alert.setMessage(getResources().getString(R.string.enter_note));
                        alert.setView(editText);

                        alert.setPositiveButton("OK", (dialog, whichButton) -> {
                            String note = editText.getText().toString();
                            ReceiptItem newItem = itemForDialog.updateNote(note);
                            this.receiptList.getReceiptLists().set(iForDialog, newItem);
                            updateReceiptTable();
                        });
                        alert.show();
                    });
                }
            }

            // Discount mode offers a discount button only for non-discount items that have no
            // discount yet, and only while the receipt has no whole-receipt discount.
            if (expandedReceiptTable && discountReceiptTable) {
                if (item.getReceiptItemType() != ReceiptItemType.discount
                        && !DiscountCalc.isReceiptItemDiscounted(item, receiptList.getReceiptLists())
                        && !DiscountCalc.isReceiptDiscount(receiptList.getReceiptLists())) {
                    Button plusMinus = new Button(getContext());
                    plusMinus.setBackgroundTintList(AppCompatResources.getColorStateList(getContext(), R.color.editReceiptButton));

                    plusMinus.setText(getResources().getString(R.string.button_discount));
                    row.addView(plusMinus);

                    ReceiptItem itemForDialog = item;
                    plusMinus.setOnClickListener((b) -> {
                        DiscountCalc.showDiscountDialogForItem(
                                itemForDialog,
                                receiptList.getReceiptLists(),
                                getActivity(),
                                () -> {
                                    discountReceiptTable = false;
                                    DiscountCalc.removeDiscountWithoutItemIfExists(receiptList.getReceiptLists());
                                    updateReceiptTable();
                                });
                    });
                }
            }

            if (expandedReceiptTable && exemptReceiptTable) {
                // Exempt mode offers the toggle only on selected-type items.
                if (item.getReceiptItemType() == ReceiptItemType.selected) {
                    Button exempt = new Button(getContext());
                    exempt.setBackgroundTintList(AppCompatResources.getColorStateList(getContext(), R.color.editReceiptButton));
                    row.addView(exempt);

                    String text = item.getTaxType() == TaxType.TAX_EXEMPT ? "Remove exempt" : "Add exempt";
                    exempt.setText(text);

                    ReceiptItem itemForDialog = item;
                    exempt.setOnClickListener((b) -> {

                        // Removing the exemption restores the tax of the item as defined in the
                        // company catalogue; if the item is no longer found, nothing changes.
                        // Adding uses ExemptUtil's exempt tax and is skipped when that is null.
                        // After either change, ExemptUtil refreshes the tax discounts.
                        if (itemForDialog.getTaxType() == TaxType.TAX_EXEMPT) {
                            Item rawItem = company.getItemByItemId(itemForDialog.getItemId());
                            if (rawItem != null) {
                                Tax tax = company.getTax(rawItem.getTaxId());
                                ReceiptItem newItem = itemForDialog.updateTax(tax);
                                updateReceiptItem(newItem);
                                ExemptUtil.updateTaxDiscounts(receiptList.getReceiptLists());
                            }
                        } else {
                            Tax ret = ExemptUtil.getExemptTax();
                            if (ret != null) {
                                ReceiptItem newItem = itemForDialog.updateTax(ret);
                                updateReceiptItem(newItem);
                                ExemptUtil.updateTaxDiscounts(receiptList.getReceiptLists());
                            }
                        }
                        updateReceiptTable();
                    });
                }
            }
        }

        // Receipt discount shows only in discount mode. The discount button shows in edit mode
        // outside exempt mode when DiscountCalc allows it, labelled back while in discount mode.
        // The exempt button follows the same pattern outside discount mode.
        if (expandedReceiptTable && discountReceiptTable) {
            addReceiptDiscount.setVisibility(View.VISIBLE);
        } else {
            addReceiptDiscount.setVisibility(View.GONE);
        }

        if (expandedReceiptTable && !exemptReceiptTable &&
                DiscountCalc.isDiscountAllowed(receiptList.getReceiptLists())) {
            addDiscount.setVisibility(View.VISIBLE);
            if (discountReceiptTable) {
                addDiscount.setText(getResources().getString(R.string.back));
            } else {
                addDiscount.setText(getResources().getString(R.string.button_discount));
            }
        } else {
            addDiscount.setVisibility(View.GONE);
        }

        if (expandedReceiptTable && !discountReceiptTable && ExemptUtil.isExemptAllowed()) {
            addExempt.setVisibility(View.VISIBLE);
            if (exemptReceiptTable) {
                addExempt.setText(getResources().getString(R.string.back));
            } else {
                addExempt.setText("Add Tax Exempt");
            }
        } else {
            addExempt.setVisibility(View.GONE);
        }

        // The add-customer button appears only in plain edit mode.
        if (expandedReceiptTable && !discountReceiptTable && !exemptReceiptTable) {
            buttonAddCustomer.setVisibility(View.VISIBLE);
        } else {
            buttonAddCustomer.setVisibility(View.GONE);
        }

        FragmentActivity activity = getActivity();
        if (activity != null) {
            CalculatorModel calculatorModel = ViewModelProviders.of(activity).get(CalculatorModel.class);
            // The bill-number button and label appear in edit mode, or outside it once a number is
            // set. In both cases that holds only in plain mode and when orders are created as bill
            // and receipt. For example, with number 12 set and the table collapsed, "12" stays
            // visible.
            if (expandedReceiptTable || calculatorModel.getBillNumber() != null) {
                if (!discountReceiptTable && !exemptReceiptTable && settingsStorage.getOrderCreationType() == OrderCreationType.billAndReceipt) {
                    buttonAddNumber.setVisibility(View.VISIBLE);
                    if (calculatorModel.getBillNumber() != null) {
                        tvBillNumber.setText(Integer.toString(calculatorModel.getBillNumber()));
                        tvBillNumber.setVisibility(View.VISIBLE);
                    } else {
                        tvBillNumber.setVisibility(View.GONE);
                    }
                } else {
                    buttonAddNumber.setVisibility(View.GONE);
                    tvBillNumber.setVisibility(View.GONE);
                }
            } else {
                buttonAddNumber.setVisibility(View.GONE);
                tvBillNumber.setVisibility(View.GONE);
            }
        }

        // The edit button shows only outside edit mode; leaving edit mode goes through the menu
        // entry.
        buttonEdit.setVisibility(!expandedReceiptTable ? View.VISIBLE : View.GONE);

        // The total sums the base price of every list entry, modifiers and discount rows included.
        BigDecimal total = BigDecimal.ZERO;
        for (ReceiptItem item : receiptList.getReceiptLists()) {
            total = total.add(item.getBasePrice());
        }
        amountTextView.setText(DisplayCurrencyFormat.formatAmount(total));

        // Sales tax stays null, which hides its view, unless some item's tax is of a type added on
        // top of the price. For example, two such items with tax values 0.40 and 0.60 sum to 1.00.
        BigDecimal salesTotal = null;
        for (ReceiptItem item : receiptList.getReceiptLists()) {
            Tax tax = company.getTax(item.getTaxId());
            if (tax != null && tax.getTaxType() != TaxType.INCLUDED_IN_PRICE && tax.getTaxType() != TaxType.NO_TAX && tax.getTaxType() != TaxType.TAX_EXEMPT) {
                if (salesTotal == null) {
                    salesTotal = BigDecimal.ZERO;
                }
                salesTotal = salesTotal.add(item.getTaxValue());
            }
        }
        updateSalexTax(salesTotal);

        CalculatorModel calculatorModel = new ViewModelProvider(getActivity()).get(CalculatorModel.class);
        // Copies the list back into the calculator so that the model matches the screen.
        BackToCalcUtil.receiptItemsToCalculator(receiptList.getReceiptLists(), calculatorModel, getContext());
        NumberFormat df = PosApplication.get().getSettingsStorage().getSimpleDecimalFormat();
        if (calculatorModel.getCustomerData().getValue() != null) {
            String customerName = calculatorModel.getCustomerData().getValue().getCustomerName();
            BigDecimal customerLoyaltyPoints = calculatorModel.getCustomerLoyaltyPoints();
            String loyaltyPoints = "";
            // With a known balance, the line shows the balance, then " +" and the gained points or
            // a single space, then the negative sum, which carries its own minus sign. For
            // example, balance 100 with +10 and -20 reads "100 +10-20" under a plain number
            // format.
            if (customerLoyaltyPoints != null) {
                String plus = "";
                String minus = "";
                LoyaltyCalculator.SumPoints sumPoints = LoyaltyCalculator.getSumPoints(receiptList.getReceiptLists());
                if (sumPoints.getSumPlus().compareTo(BigDecimal.ZERO) > 0) {
                    plus = " +" + df.format(sumPoints.getSumPlus().stripTrailingZeros());
                } else {
                    plus = " ";
                }
                if (sumPoints.getSumMinus().compareTo(BigDecimal.ZERO) < 0) {
                    minus = df.format(sumPoints.getSumMinus().stripTrailingZeros());
                }
                loyaltyPoints = "\n\n" + getString(R.string.prepare_loyalty_points) + ": " + df.format(customerLoyaltyPoints) + plus + minus;
            }
            customerName += loyaltyPoints;
            customerView.setText(customerName);
        } else {
            customerView.setText("");
        }
        CalculatorNotifySender sender = new CalculatorNotifySender(calculatorModel, getContext());
        sender.displayUpdated();
    }

    /**
     * True when the quantity has a fractional part: 1.50 strips to 1.5 with scale 1, while 2.00
     * strips to 2 with scale 0. Null counts as whole.
     */
    private static boolean hasDecimalValues(BigDecimal quantity) {
        if (quantity != null) {
            return quantity.stripTrailingZeros().scale() > 0;
        } else {
            return false;
        }
    }

    /**
     * Table cell with 5 dp margins and 18 dp text, right-aligned for the numeric columns.
     */
    private TextView createTextView(boolean right) {
        TextView tv = new TextView(getContext());
        TableRow.LayoutParams buttonLayoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        int p = dpToPixel(5);
        buttonLayoutParams.setMargins(p, p, p, p);
        tv.setLayoutParams(buttonLayoutParams);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        if (right) {
            tv.setGravity(Gravity.RIGHT);
        }

        return tv;
    }

    /**
     * Converts dp to pixels using the screen density, dropping the fraction; for example, 5 dp at
     * density 2.0 gives 10 px.
     */
    private int dpToPixel(int dp) {
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics());
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.prepare_receipt_menu, menu);
        // The rename entry is shown only while selectTax is set.
        menu.findItem(R.id.menu_edit_text).setVisible(selectTax);
        // Group dividers in menus need API level 28 or higher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            menu.setGroupDividerEnabled(true);
        }
    }

    /**
     * Renames the first calculator item. When it still has the default item name, the field starts
     * empty so the user types a fresh name.
     */
    private void editItemText() {
        ReceiptItem receiptItem = getReceiptItem(ReceiptItemType.calculator);
        if (receiptItem != null) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

            final EditText editText = new EditText(getContext());
            String oldName = receiptItem.getName();
            editText.setText(oldName.equals(getContext().getResources().getString(R.string.default_item)) ? "" : oldName);
            alert.setMessage(getResources().getString(R.string.enter_item_text));
            alert.setView(editText);

            alert.setPositiveButton("OK", (dialog, whichButton) -> {
                String name = editText.getText().toString();
                ReceiptItem newItem = receiptItem.updateName(name);
                updateReceiptItem(newItem);
                updateReceiptTable();
            });
            alert.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_edit_text:
                editItemText();
                return true;
            case R.id.menu_add_buyer:
                CustomerNav.goToCustomerScreen(getActivity());
                return true;
            case R.id.menu_edit:
                changeEditMode();
                return true;

            case R.id.menu_print:
                printPrepare();
                return true;

            case R.id.menu_share:
                sharePrepare();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Toggling edit mode always clears the discount and exempt modes, so a sub-mode never carries
     * over into the next state.
     */
    private void changeEditMode() {
        expandedReceiptTable = !expandedReceiptTable;
        discountReceiptTable = false;
        exemptReceiptTable = false;
        updateReceiptTable();
    }

    /**
     * Returns the first item of the given type, or null.
     */
    private ReceiptItem getReceiptItem(ReceiptItemType type) {
        for (ReceiptItem item : receiptList.getReceiptLists()) {
            if (item.getReceiptItemType() == type) {
                return item;
            }
        }

        return null;
    }

    /**
     * Replaces by receipt item id at the same position. The loop does not stop at the first match,
     * so every entry with that id is replaced.
     */
    private void updateReceiptItem(ReceiptItem receiptItem) {
        for (int i = 0; i < receiptList.getReceiptLists().size(); i++) {
            if (receiptList.getReceiptLists().get(i).getReceiptItemId().equals(receiptItem.getReceiptItemId())) {
                receiptList.getReceiptLists().remove(i);
                receiptList.getReceiptLists().add(i, receiptItem);
            }
        }
    }

    /**
     * Runs the country validation first and shows its message on failure. It then checks on a copy
     * whether anything remains after dropping empty lines; if nothing would, it returns false
     * without touching the real list or showing a message. Only then are empty lines removed from
     * the real list.
     */
    private boolean validateAndRemoveEmpty() {
        {
            try {
                CountryService.getInstance().validate(receiptList.getReceiptLists());
            } catch (ValidateException e) {
                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        List<ReceiptItem> copy = new ArrayList<>(receiptList.getReceiptLists());
        removeEmpty(copy);
        if (copy.size() == 0) {
            return false;
        }
        removeEmpty(receiptList.getReceiptLists());

        return true;
    }

    private static void removeEmpty(List<ReceiptItem> list) {
        for (Iterator<ReceiptItem> itr = list.iterator(); itr.hasNext();) {
            ReceiptItem receiptItem = itr.next();
            // Lines without a quantity are removed only when their amount to pay is zero; lines
            // with a quantity are removed when it is zero. For example, a null-quantity line
            // paying 0.00 is removed, while one paying -2.00 stays.
            if (receiptItem.getQuantity() == null) {
                if (receiptItem.getPriceToPay().compareTo(BigDecimal.ZERO) == 0) {
                    itr.remove();
                }
            } else if (receiptItem.getQuantity().compareTo(BigDecimal.ZERO) == 0) {
                itr.remove();
            }
        }
    }

    /**
     * Long-press handler. For non-discount items it opens a quantity dialog starting at zero and
     * returns true, so the long press is consumed; discount rows return false. The entered text is
     * parsed as BigDecimal, and any exception while applying it is only logged.
     */
    private boolean updateQuantityShowDialog(ReceiptItem itemForDialog, Company company, int iForDialog) {
        if (itemForDialog.getReceiptItemType() != ReceiptItemType.discount) {
            QuantityDialog d = QuantityDialog.create(BigDecimal.ZERO, getString(R.string.enter_quantity_for) + " " + itemForDialog.getName(), null, false);
            d.setOnEnterNumber((f) -> {
                try {
                    BigDecimal b = new BigDecimal(f);
                    ReceiptItem newItem = itemForDialog.updateQuantity(b, company.getTax(itemForDialog.getTaxId()));
                    receiptList.getReceiptLists().set(iForDialog, newItem);
                    DiscountCalc.removeDiscountForItemIfExists(itemForDialog, receiptList.getReceiptLists());
                    DiscountCalc.removeDiscountWithoutItemIfExists(receiptList.getReceiptLists());
                    ModifierHelper.updateQuantityForModifiers(newItem.getReceiptItemId(), newItem.getQuantity(), receiptList.getReceiptLists());
                    updateReceiptTable();
                } catch (Exception e) {
                    Log.e("prepare", "Cannot parse");
                }
            });
            if (getActivity() != null) {
                d.show(getActivity());
            }
            return true;
        }

        return false;
    }

    /**
     * Validates and trims the list, then passes it and the customer id as a string to the bill
     * list screen.
     */
    private void addToBill() {
        if (!validateAndRemoveEmpty()) {
            return;
        }

        CalculatorModel calculatorModel = new ViewModelProvider(requireActivity()).get(CalculatorModel.class);
        CustomerData customerData = calculatorModel.getCustomerData().getValue();

        Bundle args = new Bundle();
        args.putSerializable(BillListAddFragment.RECEIPT_LIST, receiptList);
        if (customerData != null) {
            args.putSerializable(BillListAddFragment.CUSTOMER_ID, customerData.getCustomerId().toString());
        }
        NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
        navController.navigate(R.id.billListAddFragment, args);
    }

    /**
     * Customer and bill number are read from CalculatorModel before saveForUndo and clear run on
     * it, so the receipt gets the values from before the reset. GroupUtil groups the items before
     * the receipt is built.
     */
    private void createReceipt() {
        if (!validateAndRemoveEmpty()) {
            return;
        }

        CalculatorModel calculatorModel = new ViewModelProvider(requireActivity()).get(CalculatorModel.class);
        CustomerData customerData = calculatorModel.getCustomerData().getValue();
        CustomerId customerId = customerData != null ? customerData.getCustomerId() : null;
        String customerName = customerData != null ? customerData.getCustomerName() : null;
        Integer billNumber = calculatorModel.getBillNumber();

        calculatorModel.saveForUndo();
        calculatorModel.clear();

        GroupUtil.groupItems(receiptList.getReceiptLists());
        createReceiptPrivate(customerId, customerName, billNumber);
    }

    private void createReceiptPrivate(CustomerId customerId, String customerName, Integer billNumber) {
        // Gain points are recomputed on the final list. The new balance is the old balance plus
        // gained points plus the negative sum, for example 100 + 10 + (-20) = 90. Without a known
        // balance, null is passed on.
        LoyaltyCalculator.updateGainPoints(receiptList.getReceiptLists());
        CalculatorModel calculatorModel = ViewModelProviders.of(getActivity()).get(CalculatorModel.class);
        BigDecimal customerLoyaltyPoints = calculatorModel.getCustomerLoyaltyPoints();
        if (customerLoyaltyPoints != null) {
            LoyaltyCalculator.SumPoints sumPoints = LoyaltyCalculator.getSumPoints(receiptList.getReceiptLists());
            customerLoyaltyPoints = customerLoyaltyPoints.add(sumPoints.getSumPlus()).add(sumPoints.getSumMinus());
        }

        List<ReceiptItem> copy = ReceiptFactory.copyReceiptItems(receiptList.getReceiptLists(), false);
        Receipt receipt = ReceiptFactory.createPreparedReceipt(copy, null, null, billNumber, customerId, customerName, customerLoyaltyPoints, null);
        try {
            // After storing, the receipt id goes to ReceiptModel for the next screen and
            // ReceiptSender is queued. On an insert failure the error is logged remotely and
            // locally, the user gets a toast, and the screen stays open.
            PosApplication.get().getDbStorage().getReceiptStorage().store(receipt);
            ReceiptModel receiptModel = new ViewModelProvider(requireActivity()).get(ReceiptModel.class);
            receiptModel.setReceiptId(receipt.getReceiptId());
            ReceiptSender.enqueueWork(getContext());
            NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
            Bundle b = new Bundle();
            b.putBoolean("created", true);
            navController.navigate(R.id.action_prepareReceiptFragment_to_receiptFragment, b);

        } catch (DbInsertException e) {
            String details = "ErrorReceipt " + e.getMessage() + " " + receipt.toString();
            PosApplication.get().getConnectorService().logError(PosApplication.get().getSettingsStorage().getApiKey(), "receipt_insert", details, e);
            Util.logException(null, "DbInsert exception " + details, e);

            Context context = getContext();
            if (context != null) {
                Toast.makeText(context, "Cannot store the receipt", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The current customer is applied at once and then observed while resumed. LiveData's
        // observe can deliver the current value again, so the lookup may run twice. onPause
        // removes the observer.
        CalculatorModel calculatorModel = ViewModelProviders.of(getActivity()).get(CalculatorModel.class);
        updateCustomerData(calculatorModel.getCustomerData().getValue());
        calculatorModel.getCustomerData().observe(this, (newCustomerData) -> {
            updateCustomerData(newCustomerData);
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        CalculatorModel calculatorModel = ViewModelProviders.of(getActivity()).get(CalculatorModel.class);
        calculatorModel.getCustomerData().removeObservers(this);
    }

    /**
     * Renders the items as plain text through a Paper and offers it to other apps through a
     * chooser.
     */
    private void sharePrepare() {
        Paper prepare = Paper.create();
        ReceiptItemPrint.generateReceiptItems(getResources(), receiptList.getReceiptLists(), prepare);
        StringBuilder sb = new StringBuilder();
        prepare.generateText(sb, getContext());

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
        sendIntent.setType("text/plain");

        startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_receipt_via)));
    }

    /**
     * Renders the same kind of Paper and hands it to GeneralPrint.
     */
    private void printPrepare() {
        Paper prepare = Paper.create();
        ReceiptItemPrint.generateReceiptItems(getResources(), receiptList.getReceiptLists(), prepare);
        GeneralPrint printer = GeneralPrint.getInstance(getContext());
        printer.print(prepare);
    }
}
