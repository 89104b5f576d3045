/*
 * Settings screen that loads stored customization values into switches, spinners and a radio
 * group, and writes them back when the screen pauses. onCreateView reads SettingsStorage and
 * PrintStorage and fills the widgets. It also loads five boolean fields that track the input
 * screens and the quick-tab choice, and refresh() copies those fields onto an icon and a switch
 * for each. onPause calls save(), which writes every value back and then calls
 * SettingsSender.sendSettingsToServer(). When the fragment is being removed, onPause also restarts
 * the app task.
 */
package com.braredex.client.settings.customization;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.connector.info.category.Category;
import com.braredex.client.connector.info.category.CategoryId;
import com.braredex.client.settings.InputType;
import com.braredex.client.settings.OrderingMode;
import com.braredex.client.settings.QuickTabMode;
import com.braredex.client.settings.SettingsSender;
import com.braredex.client.settings.SettingsStorage;
import com.braredex.client.settings.item.CategoryHelper;
import com.braredex.client.settings.print.PrintStorage;
import com.yariksoffice.lingver.Lingver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CustomizationFragment extends Fragment {

    /**
     * Tappable icons for the three input screens and the two quick-tab modes; refresh() sets their
     * alpha to 1.0 when the matching flag is on and 0.4 when it is off.
     */
    ImageView showCalculator;
    ImageView showSelector;
    ImageView showBarcodeScanner;
    ImageView showReceiptList;
    ImageView showBills;

    /**
     * Switches paired with the icons above; a click on either the icon or the switch changes the
     * same boolean, and refresh() then brings both widgets into line.
     */
    SwitchCompat switchShowCalculator;
    SwitchCompat switchShowSelector;
    SwitchCompat switchShowBarcodeScanner;
    SwitchCompat switchShowReceiptList;
    SwitchCompat switchShowBills;

    /**
     * Plain switches whose checked state is read straight from storage in onCreateView and written
     * straight back in save(), with no extra field.
     */
    SwitchCompat switchKeepScreenOn;
    SwitchCompat switchShowBigFont;

    SwitchCompat switchUseCompanyLanguage;
    SwitchCompat switchShowAddToBillButton;
    SwitchCompat switchKeepLastCategory;
    SwitchCompat showColorFilter;
    SwitchCompat showExtendedTable;
    SwitchCompat switchAutoPrint;

    SwitchCompat showBillPayButton;
    SwitchCompat showBillSplitButton;
    SwitchCompat showBillAskName;

    SwitchCompat switchFixedDecimalPrice;
    SwitchCompat switchShowItemDisplay;
    SwitchCompat switchAutoNewReceipt;
    SwitchCompat switchShowPayButton;
    SwitchCompat switchSkipPrepareScreenButton;

    /**
     * Spinner positions 0 to 3 stand for 1 to 4 selector columns, so the stored column count is
     * shifted down by one on load and up by one on save.
     */
    Spinner columnNumber;
    RadioGroup radioGroupOrder;
    RadioButton radioOrderM;
    RadioButton radioOrderAZ;

    /**
     * Built from the company categories plus a "<not set>" label; it maps between spinner
     * positions and CategoryId values for all four favorite spinners.
     */
    CategoryHelper categoryHelper;
    Spinner spinnerFavoriteCategory1;
    Spinner spinnerFavoriteCategory2;
    Spinner spinnerFavoriteCategory3;
    Spinner spinnerFavoriteCategory4;

    /**
     * The state of the icon and switch pairs; save() reads these fields, not the switches, when it
     * builds the input types and the quick-tab mode.
     */
    boolean calculatorChecked;
    boolean selectorChecked;
    boolean barcodeScannerChecked;
    boolean receiptListChecked;
    boolean billsChecked;

    /**
     * Inflates the layout, fills each widget from storage and wires the click handlers, then loads
     * the five flags and calls refresh() once so the icons and paired switches match the stored
     * state.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customization, container, false);

        showCalculator = view.findViewById(R.id.showCalculator);
        showSelector = view.findViewById(R.id.showSelector);
        showBarcodeScanner = view.findViewById(R.id.showBarcodeScanner);
        showReceiptList = view.findViewById(R.id.showReceiptList);
        showBills = view.findViewById(R.id.showBills);

        switchShowCalculator = view.findViewById(R.id.switchShowCalculator);
        switchShowSelector = view.findViewById(R.id.switchShowSelector);
        switchShowBarcodeScanner = view.findViewById(R.id.switchShowBarcodeScanner);
        switchShowReceiptList = view.findViewById(R.id.switchShowReceiptList);
        switchShowBills = view.findViewById(R.id.switchShowBills);

        switchUseCompanyLanguage = view.findViewById(R.id.switchUseCompanyLanguage);
        // The switch label gets the display language of the company country's locale appended, so
        // the user sees which language the option would apply.
        final String companyLanguage = PosApplication.get().getSettingsStorage().getCompany().getCountry().getLocale().getDisplayLanguage();
        switchUseCompanyLanguage.setText(getResources().getText(R.string.customization_useCompanyLanguage) + " " + companyLanguage);
        switchUseCompanyLanguage.setChecked(PosApplication.get().getSettingsStorage().isUseCompanyLanguage());

        switchKeepScreenOn = view.findViewById(R.id.keepScreenOn);
        switchKeepScreenOn.setChecked(PosApplication.get().getSettingsStorage().isKeepScreenOn());

        switchShowBigFont = view.findViewById(R.id.switchShowBigFont);
        switchShowBigFont.setChecked(PosApplication.get().getSettingsStorage().isBigFontSelector());

        switchKeepLastCategory = view.findViewById(R.id.switchKeepLastCategory);
        switchKeepLastCategory.setChecked(PosApplication.get().getSettingsStorage().isKeepLastCategory());

        showColorFilter = view.findViewById(R.id.showColorFilter);
        showColorFilter.setChecked(PosApplication.get().getSettingsStorage().isShowColorFilter());

        switchShowItemDisplay = view.findViewById(R.id.switchShowItemDisplay);
        switchShowItemDisplay.setChecked(PosApplication.get().getSettingsStorage().isShowItemDisplay());

        switchAutoNewReceipt = view.findViewById(R.id.switchAutoNewReceipt);
        switchAutoNewReceipt.setChecked(PosApplication.get().getSettingsStorage().getNewReceiptAfterPayment());

        switchShowPayButton = view.findViewById(R.id.showPayButton);
        switchShowPayButton.setChecked(PosApplication.get().getSettingsStorage().isShowCreateReceipt());

        switchShowAddToBillButton = view.findViewById(R.id.showAddToBillButton);
        switchShowAddToBillButton.setChecked(PosApplication.get().getSettingsStorage().isShowAddToBill());

        switchSkipPrepareScreenButton = view.findViewById(R.id.skipPrepareScreenButton);
        switchSkipPrepareScreenButton.setChecked(PosApplication.get().getSettingsStorage().isSkipPrepareReceiptScreenButton());


        showExtendedTable = view.findViewById(R.id.showExtendedTable);
        showExtendedTable.setChecked(PosApplication.get().getSettingsStorage().isExpandReceiptTable());

        switchAutoPrint = view.findViewById(R.id.switchAutoPrint);
        switchAutoPrint.setChecked(PrintStorage.getInstance(getContext()).isAutoPrint());

        showBillSplitButton = view.findViewById(R.id.showBillSplitButton);
        showBillSplitButton.setChecked(PosApplication.get().getSettingsStorage().isShowBillSplitBill());

        showBillPayButton = view.findViewById(R.id.showBillPayButton);
        showBillPayButton.setChecked(PosApplication.get().getSettingsStorage().isShowBillPayBill());

        showBillAskName = view.findViewById(R.id.showBillAskName);
        showBillAskName.setChecked(PosApplication.get().getSettingsStorage().isRenameBillWhenCreated());

        switchFixedDecimalPrice = view.findViewById(R.id.switchFixedDecimalPrice);
        switchFixedDecimalPrice.setChecked(PosApplication.get().getSettingsStorage().isFixedDecimalPoint());

        columnNumber = view.findViewById(R.id.columnNumber);
        ArrayAdapter<String> strings = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, new String[]{
                "1", "2", "3", "4"
        });
        columnNumber.setAdapter(strings);
        // A stored value of 3 columns selects position 2, which shows "3"; the adapter offers only
        // positions 0 to 3.
        columnNumber.setSelection(PosApplication.get().getSettingsStorage().getSelectorColumns() - 1);


        radioGroupOrder = view.findViewById(R.id.order);
        radioOrderM = view.findViewById(R.id.order_m);
        radioOrderAZ = view.findViewById(R.id.order_az);
        // Only az checks the A to Z button; standard and any other mode fall through to the
        // manual-order button.
        switch (PosApplication.get().getSettingsStorage().getOrderingMode()) {
            case az:
                radioGroupOrder.check(R.id.order_az);
                break;
            case standard:
            default:
                radioGroupOrder.check(R.id.order_m);
                break;
        }

        spinnerFavoriteCategory1 = view.findViewById(R.id.spinnerFavoriteCategory1);
        spinnerFavoriteCategory2 = view.findViewById(R.id.spinnerFavoriteCategory2);
        spinnerFavoriteCategory3 = view.findViewById(R.id.spinnerFavoriteCategory3);
        spinnerFavoriteCategory4 = view.findViewById(R.id.spinnerFavoriteCategory4);
        List<Category> categories = PosApplication.get().getSettingsStorage().getCompany().getCategories();
        String notSet = "<" + getResources().getString(R.string.not_set) + ">";
        categoryHelper = new CategoryHelper(categories, notSet);
        // One adapter is shared by all four favorite spinners, so they list the same entries in
        // the same order and a position means the same category in each.
        ArrayAdapter<String> categoryStrings = new ArrayAdapter<>(
                getContext(),
                android.R.layout.simple_spinner_item,
                categoryHelper.toStringList());
        spinnerFavoriteCategory1.setAdapter(categoryStrings);
        spinnerFavoriteCategory2.setAdapter(categoryStrings);
        spinnerFavoriteCategory3.setAdapter(categoryStrings);
        spinnerFavoriteCategory4.setAdapter(categoryStrings);

        List<CategoryId> favoriteCategoryIds = PosApplication.get().getSettingsStorage().getFavoriteCategories();
        // Slots past the end of the stored list pass null to getPosition; for example, with two
        // stored ids the third and fourth spinners both get getPosition(null).
        spinnerFavoriteCategory1.setSelection(categoryHelper.getPosition(favoriteCategoryIds.size() > 0 ? favoriteCategoryIds.get(0) : null));
        spinnerFavoriteCategory2.setSelection(categoryHelper.getPosition(favoriteCategoryIds.size() > 1 ? favoriteCategoryIds.get(1) : null));
        spinnerFavoriteCategory3.setSelection(categoryHelper.getPosition(favoriteCategoryIds.size() > 2 ? favoriteCategoryIds.get(2) : null));
        spinnerFavoriteCategory4.setSelection(categoryHelper.getPosition(favoriteCategoryIds.size() > 3 ? favoriteCategoryIds.get(3) : null));

        // An icon tap flips the flag, whereas a switch tap reads the state the switch has already
        // toggled to; both paths end in refresh() so the icon alpha follows.
        showCalculator.setOnClickListener(v -> {
            calculatorChecked = !calculatorChecked;
            refresh();
        });
        switchShowCalculator.setOnClickListener(v -> {
            calculatorChecked = ((SwitchCompat) v).isChecked();
            refresh();
        });

        showSelector.setOnClickListener(v -> {
            selectorChecked = !selectorChecked;
            refresh();
        });
        switchShowSelector.setOnClickListener(v -> {
            selectorChecked = ((SwitchCompat) v).isChecked();
            refresh();
        });

        showBarcodeScanner.setOnClickListener(v -> {
            barcodeScannerChecked = !barcodeScannerChecked;
            refresh();
        });
        switchShowBarcodeScanner.setOnClickListener(v -> {
            barcodeScannerChecked = ((SwitchCompat) v).isChecked();
            refresh();
        });

        // Receipt list and bills are kept mutually exclusive: each handler sets the other flag to
        // the opposite value. For example, tapping the receipt list icon while it is on turns
        // receiptListChecked false and billsChecked true.
        showReceiptList.setOnClickListener(v -> {
            receiptListChecked = !receiptListChecked;
            billsChecked = !receiptListChecked;
            refresh();
        });
        switchShowReceiptList.setOnClickListener(v -> {
            receiptListChecked = ((SwitchCompat) v).isChecked();
            billsChecked = !receiptListChecked;
            refresh();
        });

        showBills.setOnClickListener(v -> {
            billsChecked = !billsChecked;
            receiptListChecked = !billsChecked;
            refresh();
        });
        switchShowBills.setOnClickListener(v -> {
            billsChecked = ((SwitchCompat) v).isChecked();
            receiptListChecked = !billsChecked;
            refresh();
        });

        // Turning off the pay button forces the add-to-bill button on, and the next handler does
        // the reverse, so at least one of the two always stays checked.
        switchShowPayButton.setOnClickListener(v -> {
            if (!((SwitchCompat)v).isChecked()) {
                switchShowAddToBillButton.setChecked(true);
            }
        });

        switchShowAddToBillButton.setOnClickListener(v -> {
            if (!((SwitchCompat)v).isChecked()) {
                switchShowPayButton.setChecked(true);
            }
        });

        // The flags are reset before scanning the stored input types, so only types present in
        // storage end up true, including when the view is recreated on the same fragment instance.
        selectorChecked = false;
        calculatorChecked = false;
        barcodeScannerChecked = false;
        List<InputType> inputTypeList = PosApplication.get().getSettingsStorage().getInputTypes();
        for (InputType it : inputTypeList) {
            switch (it) {
                case items:
                    selectorChecked = true;
                    break;
                case calculator:
                    calculatorChecked = true;
                    break;
                case barcode:
                    barcodeScannerChecked = true;
                    break;
            }
        }

        // Any mode other than receiptList is shown as bills, which leaves exactly one of the two
        // flags true.
        QuickTabMode quickTabMode = PosApplication.get().getSettingsStorage().getQuickTabMode();
        if (quickTabMode == QuickTabMode.receiptList) {
            receiptListChecked = true;
            billsChecked = false;
        } else {
            receiptListChecked = false;
            billsChecked = true;
        }

        // This must run after the flags are loaded; otherwise the paired switches would keep the
        // layout defaults until the first tap.
        refresh();

        return view;
    }

    /**
     * Writes each of the five flags onto its icon (full opacity or 0.4) and its switch; it changes
     * no flag, so it can be called after any handler.
     */
    private void refresh() {
        if (this.calculatorChecked) {
            this.showCalculator.setAlpha(1.0f);
            this.switchShowCalculator.setChecked(true);
        } else {
            this.showCalculator.setAlpha(0.4f);
            this.switchShowCalculator.setChecked(false);
        }
        if (this.selectorChecked) {
            this.showSelector.setAlpha(1.0f);
            this.switchShowSelector.setChecked(true);
        } else {
            this.showSelector.setAlpha(0.4f);
            this.switchShowSelector.setChecked(false);
        }
        if (this.barcodeScannerChecked) {
            this.showBarcodeScanner.setAlpha(1.0f);
            this.switchShowBarcodeScanner.setChecked(true);
        } else {
            this.showBarcodeScanner.setAlpha(0.4f);
            this.switchShowBarcodeScanner.setChecked(false);
        }
        if (this.receiptListChecked) {
            this.showReceiptList.setAlpha(1.0f);
            this.switchShowReceiptList.setChecked(true);
        } else {
            this.showReceiptList.setAlpha(0.4f);
            this.switchShowReceiptList.setChecked(false);
        }
        if (this.billsChecked) {
            this.showBills.setAlpha(1.0f);
            this.switchShowBills.setChecked(true);
        } else {
            this.showBills.setAlpha(0.4f);
            this.switchShowBills.setChecked(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving happens on every pause, before the removal check, so sending the app to the
        // background also stores the settings and sends them to the server.
        save();

        // Leaving the screen relaunches the app's launch activity with CLEAR_TOP and CLEAR_TASK after
        // saving. This restarts the whole task so language, input screens and layout options apply
        // at once. A pause that only sends the app to the background saves and stays.
        if (!isRemoving()) {
            return;
        }
        Context context = getActivity().getBaseContext();
        Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    /**
     * Collects the widget and flag state into SettingsStorage and PrintStorage, then sends the
     * settings to the server. The quick-tab mode is stored first and the send happens last, so
     * both run even when no input screen is selected.
     */
    private void save() {
        SettingsStorage storage = PosApplication.get().getSettingsStorage();

        // The list is built in the fixed order items, barcode, calculator, whatever order the
        // types were loaded in.
        List<InputType> inputTypes = new ArrayList<>();
        if (this.selectorChecked) {
            inputTypes.add(InputType.items);
        }
        if (this.barcodeScannerChecked) {
            inputTypes.add(InputType.barcode);
        }
        if (this.calculatorChecked) {
            inputTypes.add(InputType.calculator);
        }

        if (this.receiptListChecked) {
            storage.setQuickTabMode(QuickTabMode.receiptList);
        } else {
            storage.setQuickTabMode(QuickTabMode.bills);
        }

        // With no input screen selected, a toast is shown and none of the values in the else
        // branch are written, so language, switches, ordering and favorites keep their previous
        // stored values.
        if (inputTypes.isEmpty()) {
            Toast.makeText(getContext(), R.string.customization_no_screen, Toast.LENGTH_SHORT).show();
        } else {
            PosApplication.get().getSettingsStorage().storeInputValue(inputTypes);

            // When the option is on, Lingver is set to the company country's locale; when it is
            // off, Lingver is told to follow the system locale.
            if (switchUseCompanyLanguage.isChecked()) {
                storage.setUseCompanyLanguage(true);
                Lingver.getInstance().setLocale(getContext(), PosApplication
                        .get().getSettingsStorage().getCompany().getCountry().getLocale());

            } else {
                storage.setUseCompanyLanguage(false);
                Lingver.getInstance().setFollowSystemLocale(getContext());
            }

            // Adds one to the selected position, so position 0 stores 1 column and position 3
            // stores 4.
            storage.setSelectorColumns(columnNumber.getSelectedItemPosition() + 1);
            storage.setKeepScreenOn(switchKeepScreenOn.isChecked());
            storage.setBigFontSelector(switchShowBigFont.isChecked());
            storage.setKeepLastCategory(switchKeepLastCategory.isChecked());
            storage.setShowColorFilter(showColorFilter.isChecked());
            storage.setShowItemDisplay(switchShowItemDisplay.isChecked());
            storage.setNewReceiptAfterPayment(switchAutoNewReceipt.isChecked());
            storage.setShowCreateReceipt(switchShowPayButton.isChecked());
            storage.setShowAddToBill(switchShowAddToBillButton.isChecked());
            storage.setSkipPrepareReceiptScreenButton(switchSkipPrepareScreenButton.isChecked());
            storage.setExpandReceiptTable(showExtendedTable.isChecked());
            PrintStorage.getInstance(getContext()).setAutoPrint(switchAutoPrint.isChecked());
            storage.setShowBillPayBill(showBillPayButton.isChecked());
            storage.setShowBillSplitBill(showBillSplitButton.isChecked());
            storage.setRenameBillWhenCreated(showBillAskName.isChecked());
            storage.setFixedDecimalPoint(switchFixedDecimalPrice.isChecked());

            // Only the A to Z button is read; any other state, including neither button checked,
            // stores standard.
            storage.setOrderingMode(radioOrderAZ.isChecked() ? OrderingMode.az : OrderingMode.standard);

            // Each spinner position is turned back into a CategoryId, and slots that come back
            // null are removed. The stored list is therefore compacted: if only spinners 1 and 3
            // are set, storage gets [id1, id3], and on the next load those appear in spinners 1
            // and 2.
            List<CategoryId> favoriteCategories = new ArrayList<>();
            favoriteCategories.add(categoryHelper.fromPosition(spinnerFavoriteCategory1.getSelectedItemPosition()));
            favoriteCategories.add(categoryHelper.fromPosition(spinnerFavoriteCategory2.getSelectedItemPosition()));
            favoriteCategories.add(categoryHelper.fromPosition(spinnerFavoriteCategory3.getSelectedItemPosition()));
            favoriteCategories.add(categoryHelper.fromPosition(spinnerFavoriteCategory4.getSelectedItemPosition()));
            Iterator<CategoryId> iterator = favoriteCategories.iterator();
            while(iterator.hasNext()) {
                CategoryId next = iterator.next();
                if (next == null) {
                    iterator.remove();
                }
            }
            storage.setFavoriteCategories(favoriteCategories);

        }

        // Runs on every save, including the path where only the quick-tab mode was written.
        SettingsSender.sendSettingsToServer();
    }
}
