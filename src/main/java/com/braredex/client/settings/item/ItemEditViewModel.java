/*
 * Holds the colour and tax chosen in the item editor at activity scope, so they outlive the
 * fragment's view; null in either means nothing chosen yet.
 */
package com.braredex.client.settings.item;

import androidx.lifecycle.ViewModel;

import com.braredex.client.connector.info.tax.TaxId;

public class ItemEditViewModel extends ViewModel {

    private Integer color;
    private TaxId taxId;

    public Integer getColor() {
        return color;
    }

    public void setColor(Integer color) {
        this.color = color;
    }

    public TaxId getTaxId() {
        return taxId;
    }

    public void setTaxId(TaxId taxId) {
        this.taxId = taxId;
    }

    public void doClear() {
        color = null;
        taxId = null;
    }

}
