/*
 * Renders each tax of an adapter-backed list as a row showing its name, its rate or amount, and
 * its type label. The middle text depends on the tax type. Percentage taxes are stored as
 * fractions and shown multiplied by 100. Constant taxes show an amount with a currency. A tax of
 * type MULTIPLE is expanded through getDisplayValue, which looks up each related tax in the
 * company settings and formats it recursively.
 */
package com.braredex.client.settings.tax;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.connector.info.tax.Tax;
import com.braredex.client.connector.info.tax.TaxId;
import com.braredex.client.connector.info.tax.TaxType;
import com.braredex.client.country.DisplayCurrencyFormat;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.List;

public class TaxItemAdapter extends ArrayAdapter<Tax> {


    /**
     * Registers R.layout.item_tax as the row layout, and the given list becomes the adapter's
     * backing data that getItem reads by position.
     */
    public TaxItemAdapter(@NonNull Context context, List<Tax> list) {
        super(context, R.layout.item_tax, list);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The row is inflated anew on each call rather than reusing convertView, so every row
        // starts with empty text fields.
        View rowview = inflater.inflate(R.layout.item_tax, parent, false);

        NumberFormat decimalFormat = PosApplication.get().getSettingsStorage().getSimpleDecimalFormat();

        final TextView nameView = (TextView) rowview.findViewById(R.id.taxName);
        final TextView percentView = (TextView) rowview.findViewById(R.id.taxPercent);
        final TextView typeView = (TextView) rowview.findViewById(R.id.taxType);

        Tax product = getItem(position);
        nameView.setText(product.getName());
        // Percentage types keep the rate as a fraction. For example, 0.25 times 100 is formatted
        // as "25 %", with a space before the sign. A null percent skips both numeric branches and
        // falls through to the MULTIPLE check or to an empty text.
        if (product.getPercent() != null && (product.getTaxType() == TaxType.ADDED_TO_PRICE || product.getTaxType() == TaxType.INCLUDED_IN_PRICE)) {
            percentView.setText(decimalFormat.format((product.getPercent().multiply(new BigDecimal("100")))) + " %");
        } else if (product.getPercent() != null && product.getTaxType() == TaxType.CONSTANT) {
            // For a CONSTANT tax the percent field holds an absolute amount. For example, 5 is
            // shown as "5" followed by a space and the company's currency symbol.
            percentView.setText(decimalFormat.format(product.getPercent()) + " " + PosApplication.get().getSettingsStorage().getCompany().getCurrencySymbol());
        } else if (product.getTaxType() == TaxType.MULTIPLE) {
            percentView.setText(getDisplayValue(product));
        } else {
            percentView.setText("");
        }
        // The type label comes from a string resource chosen by the enum, so every TaxType must
        // carry a valid resource key.
        typeView.setText(getContext().getResources().getString(product.getTaxType().getResourceKey()));

        return rowview;
    }

    /**
     * Builds the value text for one tax and calls itself for each related tax of a MULTIPLE, so
     * nested MULTIPLE taxes expand inside nested brackets. Unlike getView, the percent sign here
     * has no leading space. For example, related taxes 0.2 and 0.05 give "[20%, 5%]".
     */
    private String getDisplayValue(Tax product) {
        NumberFormat decimalFormat = PosApplication.get().getSettingsStorage().getSimpleDecimalFormat();
        if (product.getTaxType() == TaxType.NO_TAX) {
            return "";
        } else if (product.getTaxType() == TaxType.ADDED_TO_PRICE || product.getTaxType() == TaxType.INCLUDED_IN_PRICE) {
            return decimalFormat.format(product.getPercent().multiply(BigDecimal.valueOf(100))) + "%";
        } else if (product.getTaxType() == TaxType.CONSTANT) {
            // Constant taxes go through the shared currency formatter here, not the simple decimal
            // format plus symbol that getView uses.
            return DisplayCurrencyFormat.formatAmount(product.getPercent());
        } else if (product.getTaxType() == TaxType.MULTIPLE) {
            // The builder stays null until the first related tax is seen. That lets the first
            // entry open the bracket and later entries be prefixed with ", ".
            StringBuilder s = null;
            for(TaxId taxId : product.getRelatedTaxes()) {
                Tax subtax = PosApplication.get().getSettingsStorage().getCompany().getTax(taxId);
                if (s == null) {
                    s = new StringBuilder("[");
                    s.append(getDisplayValue(subtax));
                } else {
                    s.append(", ").append(getDisplayValue(subtax));
                }
            }
            // A MULTIPLE tax with no related taxes leaves the builder null and falls through to
            // the empty string at the end.
            if (s != null ) {
               return s + "]";
            }
        } else if (product.getTaxType() == TaxType.TAX_EXEMPT) {
            // This label is a fixed English literal rather than a string resource.
            return "Tax Exempt";
        }
        return "";
    }
}
