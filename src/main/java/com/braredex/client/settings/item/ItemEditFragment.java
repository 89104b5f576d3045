/*
 * Edits an existing item passed in the "item" argument, or creates a new one when that argument is
 * null, and sends the result to the connector service. onCreateView prefills fields from the item,
 * fetches a free code for new items, builds tax radio buttons from the company taxes and fills a
 * category spinner through CategoryHelper. Colour and tax picks are also written to the
 * activity-scoped ItemEditViewModel, so they survive the view being rebuilt after a trip to the
 * barcode scanner, whose result fills the SKU field. Saving or deleting shows a progress bar and,
 * on success, refreshes company data and navigates back.
 */
package com.braredex.client.settings.item;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import com.braredex.Util;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.connector.ConnectorService;
import com.braredex.client.connector.info.category.CategoryId;
import com.braredex.client.connector.info.item.Item;
import com.braredex.client.connector.info.tax.Tax;
import com.braredex.client.connector.info.tax.TaxId;
import com.braredex.client.connector.info.tax.TaxType;
import com.braredex.client.selector.SelectorFragment;
import com.braredex.client.settings.SettingsStorage;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ItemEditFragment extends Fragment {

    public static final String COLOR_BUNDLE = "color_bundle";
    /**
     * Null while creating; decides between addItem and editItem on save and whether delete is
     * offered.
     */
    Item item;
    Spinner spinnerCategory;
    TextView preview;
    Button buttonScanBarcode;
    ProgressBar progressBar;
    /**
     * Colour number from 1 to 8, matching buttons color1 to color8.
     */
    int selectedColor;
    /**
     * Holds the typed price while the no-price box is checked, so unchecking restores it.
     */
    String tempPriceStr = "";

    /**
     * Buttons created for the current view, each tagged with its Tax; read by getSelectedTaxId.
     */
    List<RadioButton> dynamicRadioButtons = new ArrayList<>();

    Button color1, color2, color3, color4, color5, color6, color7, color8;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called so the delete entry can appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        item = (Item) getArguments().getSerializable("item");

        View v = inflater.inflate(R.layout.fragment_settinigs_item_edit, container, false);

        progressBar = v.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        preview = v.findViewById(R.id.preview);

        // For a new item the preview shows just "M" until the fetched code fills the code field.
        preview.setText("M" + (item != null ? item.getmCode() : ""));

        final EditText itemCode = v.findViewById(R.id.editItemCode);

        if (item != null) {
            itemCode.setText("" + item.getmCode());
        } else {
            final String apiKey = PosApplication.get().getSettingsStorage().getApiKey();
            PosApplication.get().getConnectorService().getItems(
                    apiKey,
                    null,
                    (items) -> {
                        // Collects existing codes, then picks the smallest positive code not in
                        // use; e.g. codes 1, 2 and 4 give 3. On error the code field stays empty.
                        HashMap<Integer, Integer> codes = new HashMap<>();
                        for (Item i : items) {
                            codes.put(i.getmCode(), i.getmCode());
                        }
                        int i = 1;
                        while (codes.get(i) != null) {
                            i++;
                        }

                        itemCode.setText("" + i);
                    },
                    (error) -> {
                    });
        }
        // Keeps the preview label in step with whatever code is typed.
        itemCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                preview.setText("M" + s.toString());
            }
        });

        // Scoped to the activity, not this fragment, so picks outlive the view. A stored colour
        // wins over the item's colour, and 1 is the default for a new item.
        ItemEditViewModel model = new ViewModelProvider(getActivity()).get(ItemEditViewModel.class);
        if (model.getColor() != null)
            selectedColor = model.getColor();
        else if (item != null)
            selectedColor = item.getColor();
        else
            selectedColor = 1;

        color1 = v.findViewById(R.id.color1);
        color2 = v.findViewById(R.id.color2);
        color3 = v.findViewById(R.id.color3);
        color4 = v.findViewById(R.id.color4);
        color5 = v.findViewById(R.id.color5);
        color6 = v.findViewById(R.id.color6);
        color7 = v.findViewById(R.id.color7);
        color8 = v.findViewById(R.id.color8);

        color1.setOnClickListener(changeColor);
        color2.setOnClickListener(changeColor);
        color3.setOnClickListener(changeColor);
        color4.setOnClickListener(changeColor);
        color5.setOnClickListener(changeColor);
        color6.setOnClickListener(changeColor);
        color7.setOnClickListener(changeColor);
        color8.setOnClickListener(changeColor);
        updateColor();

        SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();
        TextView currency = v.findViewById(R.id.itemCurrency);
        currency.setText(settingsStorage.getCompany().getCurrencySymbol());

        final EditText itemName = v.findViewById(R.id.editItemName);
        if (item != null)
            itemName.setText(item.getText());

        // Checked means the item is saved without a price: the field is disabled and null is sent.
        final CheckBox setItemPrice = (CheckBox) v.findViewById(R.id.itemSetPrice);
        final EditText itemPrice = v.findViewById(R.id.editItemPrice);
        if (item != null) {
            if (item.getPrice() != null) {
                tempPriceStr = item.getPrice().toPlainString();
                itemPrice.setText(tempPriceStr);
            } else {
                setItemPrice.setChecked(true);
                itemPrice.setEnabled(false);
            }
        }

        // Checking stashes the current text and clears the field; unchecking puts the stashed text
        // back.
        setItemPrice.setOnCheckedChangeListener((view, set) -> {
                if (set) {
                    tempPriceStr = itemPrice.getText().toString();
                    itemPrice.setText("");
                    itemPrice.setEnabled(false);
                } else {
                    itemPrice.setText(tempPriceStr);
                    itemPrice.setEnabled(true);
            }});

        final EditText itemSku = v.findViewById(R.id.editItemSku);
        if (item != null) {
            if (item.getSku() != null)
                itemSku.setText(item.getSku());
        }

        // Receives the code BarcodeScannerFragment sends under "sku"; bound to this fragment's
        // lifecycle, so it arrives once the fragment is started again.
        getParentFragmentManager().setFragmentResultListener("requestKey", this, (key, result) -> {
            String sku = result.getString("sku");
            itemSku.setText(sku);
        });
        buttonScanBarcode = v.findViewById(R.id.buttonScanBarcode);
        buttonScanBarcode.setOnClickListener(v1 -> {
            Navigation.findNavController(getActivity(), R.id.nav_host_fragment).navigate(R.id.barcodeScannerFragment, null);
        });

        final List<Tax> taxes = settingsStorage.getCompany().getTaxes();

        RadioGroup rg = (RadioGroup) v.findViewById(R.id.itemTaxRadio);
        RadioButton checkedButton = null;
        // The list is a field that outlives the view, so it is emptied before buttons for the new
        // view are added.
        dynamicRadioButtons.clear();
        for (Tax tax : taxes) {
            // Deleted and exempt taxes get no button.
            if (!tax.isDeleted() && tax.getTaxType() != TaxType.TAX_EXEMPT) {
                RadioButton btn = new RadioButton(getContext());
                String percent = "";
                // Only these two types show a percent, multiplied by 100 for display, e.g. 0.2
                // becomes 20 in the storage's decimal format plus "%"; others show just the name.
                if (tax.getPercent() != null) {
                    if (tax.getTaxType() == TaxType.ADDED_TO_PRICE || tax.getTaxType() == TaxType.INCLUDED_IN_PRICE)
                        percent = settingsStorage.getSimpleDecimalFormat().format(tax.getPercent().multiply(new BigDecimal("100"))) + "%";
                }
                btn.setText(tax.getName() + " " + percent);
                // A tax picked earlier in this session takes precedence over the item's saved tax.
                if (model.getTaxId() != null) {
                    if (model.getTaxId().equals(tax.getTaxId()))
                        checkedButton = btn;
                } else {
                    if (item != null &&
                            item.getTaxId() != null &&
                            item.getTaxId().equals(tax.getTaxId()))
                        checkedButton = btn;
                }
                btn.setTag(tax);
                dynamicRadioButtons.add(btn);
                rg.addView(btn);
                btn.setOnClickListener(changeTax);
            }
        }
        // Checked after the loop, once every button is in the group.
        if (checkedButton != null)
            checkedButton.setChecked(true);

        String emptyTitle = "<" + getResources().getString(R.string.not_set) + ">";
        final CategoryHelper categoryHelper = new CategoryHelper(settingsStorage.getCompany().getCategories(), emptyTitle);
        ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(
                getContext(), android.R.layout.simple_list_item_1, categoryHelper.toStringList());
        spinnerCategory = v.findViewById(R.id.spinnerCategory);
        spinnerCategory.setAdapter(categoryAdapter);
        // A new item leaves the spinner on row 0, the not-set placeholder.
        if (item != null) {
            spinnerCategory.setSelection(categoryHelper.getPosition(item.getParentCategoryId()));
        }

        Button save = v.findViewById(R.id.save);
        save.setOnClickListener((view) -> {
            // Checks run in order code, name, price, tax; the first failure shows a toast and
            // stops the save.
            if (itemCode.getText().toString().isEmpty()) {
                Toast.makeText(getContext(), R.string.item_edit_missing_code, Toast.LENGTH_SHORT).show();
            } else {
                int code;
                // Any parse failure, e.g. letters or a value beyond int range, is reported as an
                // invalid code.
                try {
                    code = Integer.parseInt(itemCode.getText().toString());
                } catch (Exception ex) {
                    Toast.makeText(getContext(), R.string.item_edit_invalid_code, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (itemName.getText().toString().isEmpty()) {
                    Toast.makeText(getContext(), R.string.item_edit_missing_name, Toast.LENGTH_SHORT).show();
                } else {
                    BigDecimal priceVal = null;
                    // A price is required and must parse as a BigDecimal only while the no-price
                    // box is unchecked; otherwise null is sent.
                    if (!setItemPrice.isChecked()) {
                        if (itemPrice.getText().toString().isEmpty()) {
                            Toast.makeText(
                                    getContext(),
                                    R.string.item_edit_missing_price,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            try {
                                priceVal = new BigDecimal(itemPrice.getText().toString());
                            } catch (NumberFormatException ex) {
                                Toast.makeText(getContext(), R.string.item_edit_invalid_price, Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                    }

                    TaxId taxId = getSelectedTaxId();
                    if (taxId == null) {
                        Toast.makeText(getContext(), R.string.missing_tax, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Row 0 maps to a null category.
                    CategoryId categoryId = categoryHelper.fromPosition(spinnerCategory.getSelectedItemPosition());

                    ConnectorService connectorService = PosApplication.get().getConnectorService();
                    String apiKey = PosApplication.get().getSettingsStorage().getApiKey();

                    // Hidden again by okAndBack or error.
                    progressBar.setVisibility(View.VISIBLE);
                    if (item != null) {
                        connectorService.editItem(
                                apiKey,
                                item.getItemId(),
                                code,
                                itemName.getText().toString(),
                                taxId,
                                priceVal,
                                selectedColor,
                                itemSku.getText().toString(),
                                categoryId,
                                this::okAndBack,
                                this::error);
                    } else {
                        connectorService.addItem(
                                apiKey,
                                code,
                                itemName.getText().toString(),
                                taxId,
                                priceVal,
                                selectedColor,
                                itemSku.getText().toString(),
                                categoryId,
                                this::okAndBack,
                                this::error);
                    }
                }
            }
        });

        return v;
    }

    /**
     * Returns the tax of the first checked button, or null if none is checked.
     */
    private TaxId getSelectedTaxId() {
        for (RadioButton rb : dynamicRadioButtons) {
            if (rb.isChecked())
                return ((Tax) rb.getTag()).getTaxId();
        }

        return null;
    }

    /**
     * Stores the clicked tax in the view model so the pick survives a rebuilt view.
     */
    private View.OnClickListener changeTax = (v) -> {
        RadioButton rb = (RadioButton) v;
        Tax tax = (Tax) rb.getTag();
        TaxId taxId = tax.getTaxId();

        ItemEditViewModel model = new ViewModelProvider(getActivity()).get(ItemEditViewModel.class);
        model.setTaxId(taxId);
    };

    /**
     * Matches the clicked button by identity to a colour number, stores it in the view model and
     * recolours the preview.
     */
    private View.OnClickListener changeColor = (v) -> {
        if (v == color1)
            selectedColor = 1;
        if (v == color2)
            selectedColor = 2;
        if (v == color3)
            selectedColor = 3;
        if (v == color4)
            selectedColor = 4;
        if (v == color5)
            selectedColor = 5;
        if (v == color6)
            selectedColor = 6;
        if (v == color7)
            selectedColor = 7;
        if (v == color8)
            selectedColor = 8;

        ItemEditViewModel model = new ViewModelProvider(getActivity()).get(ItemEditViewModel.class);
        model.setColor(selectedColor);
        updateColor();
    };

    private void updateColor() {
        SelectorFragment.setViewColor(preview, selectedColor);
    }

    /**
     * Company data is refreshed so lists built from it pick up the change; navigation is skipped
     * once the fragment is detached.
     */
    private void okAndBack() {
        progressBar.setVisibility(View.GONE);
        PosApplication.get().getCompanyRefresh().forceCompanyRefresh();
        if (getActivity() == null)
            return;
        Navigation
                .findNavController(getActivity(), R.id.nav_host_fragment)
                .popBackStack();
    }

    /**
     * Shows the message while the fragment has a context, otherwise logs it.
     */
    private void error(String err) {
        progressBar.setVisibility(View.GONE);
        if (getContext() != null)
            Toast.makeText(getContext(), err, Toast.LENGTH_SHORT).show();
        else
            Util.logException(null, "Context problem " + err, null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.item_edit_menu, menu);

        // Delete is only offered for an existing item.
        if (item == null) {
            MenuItem deleteItemMenu = menu.findItem(R.id.menu_delete_item);
            deleteItemMenu.setVisible(false);
        } else {
            MenuItem deleteItemMenu = menu.findItem(R.id.menu_delete_item);
            deleteItemMenu.setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();

        switch (item.getItemId()) {
            case R.id.menu_delete_item:

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(getResources().getString(R.string.are_you_sure_delete_item));
                builder.setPositiveButton(R.string.dialog_yes, (o, idx) -> {
                    progressBar.setVisibility(View.VISIBLE);
                    // The menu parameter shadows the item field, so this.item supplies the id.
                    PosApplication.get().getConnectorService().deleteItem(
                            settingsStorage.getApiKey(),
                            this.item.getItemId(),
                            this::okAndBack,
                            this::error);
                });
                builder.setNegativeButton(R.string.dialog_no, (o, idx) -> {
                });
                builder.show();

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }
}
