/*
 * Supplies the calculator screen's pager pages from the configured input types, in settings order:
 * keypad, item selector or barcode. In portrait one extra page follows them, showing either the
 * receipt list or the simple bill list depending on the quick tab mode; landscape leaves that page
 * out. getItem and getPageTitle use the same mapping, so each title matches its page.
 */
package com.braredex.client.calculator;

import android.content.Context;
import android.content.res.Resources;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.barcode.BarcodeFragment;
import com.braredex.client.bill.fragment.BillListSimpleInnerFragment;
import com.braredex.client.list.ReceiptListInnerFragment;
import com.braredex.client.selector.SelectorFragment;
import com.braredex.client.settings.InputType;
import com.braredex.client.settings.QuickTabMode;

import java.util.List;

public class CalcPageAdapter extends FragmentPagerAdapter {

    final Context context;
    final boolean landscape;

    public CalcPageAdapter(FragmentManager fm, Context context, boolean landscape) {
        super(fm);
        this.context = context;
        this.landscape = landscape;
    }

    @Override
    public Fragment getItem(int position) {
        // Settings are read on every call, so the pages follow the current input types and quick
        // tab mode.
        final List<InputType> inputTypes = PosApplication.get().getSettingsStorage().getInputTypes();
        if (position < inputTypes.size()) {
            final InputType inputType = inputTypes.get(position);
            switch (inputType) {
                case calculator:
                    return new KeyPadFragment();
                case items:
                    return new SelectorFragment();
                case barcode:
                    return new BarcodeFragment();
            }
        }
        if (PosApplication.get().getSettingsStorage().getQuickTabMode() == QuickTabMode.receiptList) {
            return new ReceiptListInnerFragment();
        } else {
            return new BillListSimpleInnerFragment();
        }
    }

    @Override
    public int getCount() {
        final List<InputType> inputTypes = PosApplication.get().getSettingsStorage().getInputTypes();
        // For example, three input types give 3 pages in landscape and 4 in portrait, the fourth
        // being the quick tab page.
        if (landscape) {
            return inputTypes.size();
        } else {
            return inputTypes.size() + 1;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Resources res = context.getResources();
        final List<InputType> inputTypes = PosApplication.get().getSettingsStorage().getInputTypes();
        if (position < inputTypes.size()) {
            final InputType inputType = inputTypes.get(position);
            switch (inputType) {
                case calculator:
                    return res.getString(R.string.title_calculator);
                case items:
                    return res.getString(R.string.title_selector);
                case barcode:
                    return res.getString(R.string.title_barcode);
            }
        }
        // Titles the extra page to match what getItem returns for the same quick tab mode.
        if (PosApplication.get().getSettingsStorage().getQuickTabMode() == QuickTabMode.receiptList) {
            return res.getString(R.string.title_receipt_list);
        } else {
            return res.getString(R.string.bill_list);
        }
    }
}
