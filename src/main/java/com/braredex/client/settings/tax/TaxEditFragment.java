/*
 * A form that creates a new tax, or edits the tax passed in as the "tax" argument. Each tax-type
 * radio button is shown only when the company supports that type. `taxTypeChanged` then shows the
 * percent field, the fixed-amount field with the currency symbol, or a checkbox list of other
 * taxes. For an existing tax the name and type are locked, and save sends only the amount and the
 * related taxes through `editTax`. A new tax goes through `createTax`. Successes end in
 * `okAndBack`, which refreshes the company and goes back; failures end in `error`, which shows a
 * toast. Percentages are shown multiplied by 100 and sent divided by 100.
 */
package com.braredex.client.settings.tax;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.connector.ConnectorService;
import com.braredex.client.connector.info.tax.Tax;
import com.braredex.client.connector.info.tax.TaxId;
import com.braredex.client.connector.info.tax.TaxType;
import com.braredex.client.settings.SettingsStorage;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class TaxEditFragment extends Fragment {
    RadioButton radioVat;
    RadioButton radioSales;
    RadioButton radioNoTax;
    RadioButton radioConstantTax;
    RadioButton radioMultipleTax;
    RadioButton radioTaxExempt;

    TextView taxPercent;
    LinearLayout multi;
    TextView titleTaxFixed;
    TextView titleTaxPercent;
    TextView taxSuffix;

    private ProgressBar progressBar;

    /**
     * The tax being edited, or null when creating one. It decides which connector call save makes,
     * which fields are locked, and whether the delete menu item is shown.
     */
    private Tax tax;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If the "tax" key is absent, `getSerializable` returns null and the form works in create
        // mode.
        tax = (Tax) getArguments().getSerializable("tax");

        View view = inflater.inflate(R.layout.fragment_settings_tax_edit, container, false);
        progressBar = view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        EditText taxName = view.findViewById(R.id.editTaxName);

        taxPercent = view.findViewById(R.id.editTaxPercent);

        radioVat = view.findViewById(R.id.radioButtonVAT);
        // A radio for a type not listed in the company's `getTaxTypes` is hidden and gets no
        // listener.
        setVisibilityAndListener(radioVat, TaxType.INCLUDED_IN_PRICE);

        radioSales = view.findViewById(R.id.radioButtonSalesTax);
        setVisibilityAndListener(radioSales, TaxType.ADDED_TO_PRICE);

        radioNoTax = view.findViewById(R.id.radioButtonNoTax);
        setVisibilityAndListener(radioNoTax, TaxType.NO_TAX);

        radioConstantTax = view.findViewById(R.id.radioButtonConstantTax);
        setVisibilityAndListener(radioConstantTax, TaxType.CONSTANT);

        radioMultipleTax = view.findViewById(R.id.radioButtonMultipleTax);
        setVisibilityAndListener(radioMultipleTax, TaxType.MULTIPLE);

        radioTaxExempt = view.findViewById(R.id.radioButtonTaxExempt);
        setVisibilityAndListener(radioTaxExempt, TaxType.TAX_EXEMPT);

        multi = view.findViewById(R.id.multi);
        // Candidate related taxes are only those of type ADDED_TO_PRICE, CONSTANT or MULTIPLE.
        // Each checkbox's tag holds the `TaxId` that save reads back. A box starts checked when
        // its id is among the edited tax's related taxes.
        List<CheckBox> multiTaxCheckBox = new ArrayList<>();
        Context ctx = getContext();
        // With no context no checkboxes are built, so a MULTIPLE save then sends an empty list.
        if (ctx != null) {
            SettingsStorage sp = PosApplication.get().getSettingsStorage();
            List<Tax> taxes = sp.getCompany().getTaxes();
            for (Tax t : taxes) {
                if (t.getTaxType() == TaxType.ADDED_TO_PRICE ||
                        t.getTaxType() == TaxType.CONSTANT ||
                        t.getTaxType() == TaxType.MULTIPLE) {
                    CheckBox cb = new CheckBox(ctx);
                    cb.setText(t.getName());
                    cb.setTag(t.getTaxId());
                    multi.addView(cb);
                    multiTaxCheckBox.add(cb);
                    if (tax != null) {
                        for (TaxId relatedTaxId : tax.getRelatedTaxes()) {
                            if (relatedTaxId.equals(t.getTaxId())) {
                                cb.setChecked(true);
                                break;
                            }
                        }
                    }
                }
            }
        }

        SettingsStorage sp = PosApplication.get().getSettingsStorage();
        sp.getSimpleDecimalFormat();

        titleTaxFixed = view.findViewById(R.id.titleTaxFixed);
        titleTaxPercent = view.findViewById(R.id.titleTaxPercent);
        taxSuffix = view.findViewById(R.id.taxSuffix);

        if (tax != null) {
            taxName.setText(tax.getName());

            if (tax.getPercent() != null && (tax.getTaxType() == TaxType.ADDED_TO_PRICE ||
                    tax.getTaxType() == TaxType.INCLUDED_IN_PRICE)) {
                // Percents are stored as fractions. For example 0.19 × 100 shows as "19.00".
                taxPercent.setText(tax.getPercent().multiply(new BigDecimal(100)).toString());
            }

            if (tax.getPercent() != null && tax.getTaxType() == TaxType.CONSTANT) {
                // A constant amount is shown as stored, for example 2.50 stays "2.50".
                taxPercent.setText(tax.getPercent().toString());
            }

            // Checks exactly the radio that matches the stored type. NO_TAX, MULTIPLE and
            // TAX_EXEMPT also disable the amount field, since it carries no value for them.
            switch (tax.getTaxType()) {
                case ADDED_TO_PRICE:
                    radioVat.setChecked(false);
                    radioSales.setChecked(true);
                    radioNoTax.setChecked(false);
                    radioConstantTax.setChecked(false);
                    radioMultipleTax.setChecked(false);
                    radioTaxExempt.setChecked(false);
                    break;
                case INCLUDED_IN_PRICE:
                    radioVat.setChecked(true);
                    radioSales.setChecked(false);
                    radioNoTax.setChecked(false);
                    radioConstantTax.setChecked(false);
                    radioMultipleTax.setChecked(false);
                    radioTaxExempt.setChecked(false);
                    break;
                case NO_TAX:
                    radioVat.setChecked(false);
                    radioSales.setChecked(false);
                    radioNoTax.setChecked(true);
                    radioConstantTax.setChecked(false);
                    radioMultipleTax.setChecked(false);
                    radioTaxExempt.setChecked(false);
                    taxPercent.setEnabled(false);
                    break;
                case CONSTANT:
                    radioVat.setChecked(false);
                    radioSales.setChecked(false);
                    radioNoTax.setChecked(false);
                    radioConstantTax.setChecked(true);
                    radioMultipleTax.setChecked(false);
                    radioTaxExempt.setChecked(false);
                    break;
                case MULTIPLE:
                    radioVat.setChecked(false);
                    radioSales.setChecked(false);
                    radioNoTax.setChecked(false);
                    radioConstantTax.setChecked(false);
                    radioMultipleTax.setChecked(true);
                    radioTaxExempt.setChecked(false);
                    taxPercent.setEnabled(false);
                    break;
                case TAX_EXEMPT:
                    radioVat.setChecked(false);
                    radioSales.setChecked(false);
                    radioNoTax.setChecked(false);
                    radioConstantTax.setChecked(false);
                    radioMultipleTax.setChecked(false);
                    radioTaxExempt.setChecked(true);
                    taxPercent.setEnabled(false);
                    break;
            }

            // An existing tax keeps its name and type, because the edit call does not send them.
            taxName.setEnabled(false);
            radioVat.setEnabled(false);
            radioSales.setEnabled(false);
            radioNoTax.setEnabled(false);
            radioConstantTax.setEnabled(false);
            radioMultipleTax.setEnabled(false);
            radioTaxExempt.setEnabled(false);
        }

        Button saveTax = view.findViewById(R.id.saveTax);

        // An existing NO_TAX or TAX_EXEMPT tax cannot be saved, since it has no amount and no
        // related taxes to change.
        if (tax != null && (tax.getTaxType() == TaxType.NO_TAX || tax.getTaxType() == TaxType.TAX_EXEMPT)) {
            saveTax.setEnabled(false);
        }

        // Checks run in this order: an amount is present for percent or constant types, a name is
        // present, then the amount parses. The first failure shows a toast and stops without a
        // request.
        saveTax.setOnClickListener(v -> {
            ConnectorService connector = PosApplication.get().getConnectorService();
            SettingsStorage sp1 = PosApplication.get().getSettingsStorage();

            BigDecimal percent = null;
            if (radioVat.isChecked() || radioSales.isChecked()) {
                if (taxPercent.getText().toString().isEmpty()) {
                    Toast.makeText(getContext(), R.string.please_specify_tax_percent, Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            if (radioConstantTax.isChecked()) {
                if (taxPercent.getText().toString().isEmpty()) {
                    Toast.makeText(getContext(), R.string.please_specify_fixed_tax, Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            String name = "";
            if (taxName.getText().toString().isEmpty()) {
                Toast.makeText(getContext(), R.string.please_specify_tax_name, Toast.LENGTH_SHORT).show();
                return;
            }

            if (radioVat.isChecked() || radioSales.isChecked()) {
                try {
                    // Example: "7.5" becomes 0.075. Text that is not a number, such as "abc",
                    // throws `NumberFormatException` and shows the format toast.
                    percent = new BigDecimal(taxPercent.getText().toString()).divide(new BigDecimal(100));
                } catch (NumberFormatException e) {
                    Toast.makeText(getContext(), R.string.invalid_tax_percent_format, Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            if (radioConstantTax.isChecked()) {
                try {
                    // A fixed amount is sent as typed, with no scaling.
                    percent = new BigDecimal(taxPercent.getText().toString());
                } catch (NumberFormatException e) {
                    Toast.makeText(getContext(), R.string.invalid_tax_percent_format, Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // Only MULTIPLE sends the checked ids. Every other type sends an empty list.
            List<TaxId> multiTaxList = new ArrayList<>();
            if (radioMultipleTax.isChecked()) {
                for (CheckBox checkBox : multiTaxCheckBox) {
                    if (checkBox.isChecked()) {
                        multiTaxList.add((TaxId) checkBox.getTag());
                    }
                }
            }

            // Editing sends only the id, the amount and the related ids. The name and type read
            // below are used only for a new tax.
            if (tax != null) {
                progressBar.setVisibility(View.VISIBLE);
                connector.editTax(sp1.getApiKey(), tax.getTaxId(), percent, multiTaxList, this::okAndBack, this::error);
                return;
            }

            // Each later check overrides an earlier one. The type stays null only when no radio is
            // checked.
            TaxType taxType = null;
            name = taxName.getText().toString();

            if (radioSales.isChecked()) {
                taxType = TaxType.ADDED_TO_PRICE;
            }

            if (radioVat.isChecked()) {
                taxType = TaxType.INCLUDED_IN_PRICE;
            }

            if (radioNoTax.isChecked()) {
                taxType = TaxType.NO_TAX;
            }

            if (radioConstantTax.isChecked()) {
                taxType = TaxType.CONSTANT;
            }

            if (radioMultipleTax.isChecked()) {
                taxType = TaxType.MULTIPLE;
            }

            if (radioTaxExempt.isChecked()) {
                taxType = TaxType.TAX_EXEMPT;
            }

            if (taxType == null) {
                Toast.makeText(getContext(), R.string.please_specify_tax_type, Toast.LENGTH_SHORT).show();
                return;
            }

            progressBar.setVisibility(View.VISIBLE);
            connector.createTax(sp1.getApiKey(), taxType, percent, name, multiTaxList, this::okAndBack, this::error);
        });

        // Sets the first field visibility from whatever radio is checked now. With no radio
        // checked, every amount field and the checkbox list stay hidden.
        taxTypeChanged();

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.tax_edit_menu, menu);

        // Delete is offered only for an existing tax, so `onOptionsItemSelected` can read `tax`
        // when this item is picked.
        if (tax == null) {
            menu.findItem(R.id.menu_delete_tax).setVisible(false);
        } else {
            menu.findItem(R.id.menu_delete_tax).setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SettingsStorage sp = PosApplication.get().getSettingsStorage();
        if (item.getItemId() == R.id.menu_delete_tax) {
            if (tax.getTaxId() != null) {
                // Deletion runs only after the user confirms. "No" just closes the dialog.
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
                dialogBuilder.setMessage(getResources().getString(R.string.are_you_sure_delete_tax));
                dialogBuilder.setPositiveButton(R.string.dialog_yes, (dialog, which) -> {
                    progressBar.setVisibility(View.VISIBLE);
                    PosApplication.get().getConnectorService().deleteTax(sp.getApiKey(), tax.getTaxId(), this::okAndBack, this::error);
                });
                dialogBuilder.setNegativeButton(R.string.dialog_no, (dialog, which) -> {
                });
                dialogBuilder.show();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shared success path for create, edit and delete. It forces a company refresh so tax lists
     * read from `getCompany` pick up the change. It pops the back stack only while the fragment
     * still has an activity.
     */
    private void okAndBack() {
        progressBar.setVisibility(View.GONE);
        PosApplication.get().getCompanyRefresh().forceCompanyRefresh();
        if (getActivity() == null) {
            return;
        }
        Navigation.findNavController(getActivity(), R.id.nav_host_fragment).popBackStack();
    }

    /**
     * When the fragment is detached there is no context, so only the spinner is hidden.
     */
    private void error(String err) {
        progressBar.setVisibility(View.GONE);
        Context ctx = getContext();
        if (ctx == null) {
            return;
        }
        Toast.makeText(ctx, err, Toast.LENGTH_SHORT).show();
    }

    private void setVisibilityAndListener(RadioButton button, TaxType taxType) {
        SettingsStorage sp = PosApplication.get().getSettingsStorage();
        if (sp.getCompany().getTaxTypes().contains(taxType)) {
            button.setVisibility(View.VISIBLE);
            // Both the radio being unchecked and the one being checked fire this listener, and
            // each call rebuilds the visibility from scratch.
            button.setOnCheckedChangeListener((buttonView, isChecked) -> TaxEditFragment.this.taxTypeChanged());
        } else {
            button.setVisibility(View.GONE);
        }
    }

    /**
     * Hides every type-specific view first, then shows those for the checked type. For example,
     * CONSTANT shows the fixed-amount title and the company's currency symbol as the suffix, while
     * sales or VAT show "%".
     */
    private void taxTypeChanged() {
        taxSuffix.setVisibility(View.GONE);
        titleTaxPercent.setVisibility(View.GONE);
        titleTaxFixed.setVisibility(View.GONE);
        taxPercent.setVisibility(View.GONE);
        multi.setVisibility(View.GONE);

        if (radioSales.isChecked() || radioVat.isChecked()) {
            taxSuffix.setText("%");
            taxSuffix.setVisibility(View.VISIBLE);
            titleTaxPercent.setVisibility(View.VISIBLE);
            taxPercent.setVisibility(View.VISIBLE);
        }

        if (radioConstantTax.isChecked()) {
            taxSuffix.setText(PosApplication.get().getSettingsStorage().getCompany().getCurrencySymbol());
            taxSuffix.setVisibility(View.VISIBLE);
            titleTaxFixed.setVisibility(View.VISIBLE);
            taxPercent.setVisibility(View.VISIBLE);
        }

        if (radioMultipleTax.isChecked()) {
            multi.setVisibility(View.VISIBLE);
        }
    }
}
