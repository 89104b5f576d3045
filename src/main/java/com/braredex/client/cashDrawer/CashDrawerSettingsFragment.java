/*
 * Shows the cash drawer setting as a radio group and writes the chosen CashDrawerOpenType back to
 * PrintStorage. When the view is created, the stored type checks the matching button. After that,
 * each button's click listener saves its own type at once, so there is no separate save step and
 * the last click wins.
 */
package com.braredex.client.cashDrawer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.braredex.client.R;
import com.braredex.client.settings.print.CashDrawerOpenType;
import com.braredex.client.settings.print.PrintStorage;

public class CashDrawerSettingsFragment extends Fragment
{
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View view = inflater.inflate(R.layout.fragment_settings_cash_drawer, container, false);
        PrintStorage printStorage = PrintStorage.getInstance( getContext() );

        RadioGroup radioGroupDrawer = view.findViewById(R.id.radioGroupDrawer);

        RadioButton radioButtonDrawerNo = view.findViewById(R.id.radioButtonDrawerNo);
        RadioButton radioButtonDrawerCash = view.findViewById(R.id.radioButtonDrawerCash);
        RadioButton radioButtonDrawerReceipt = view.findViewById(R.id.radioButtonDrawerReceipt);
        RadioButton radioButtonDrawerCashCard = view.findViewById(R.id.radioButtonDrawerCashCard);

        // Checks the button that matches the stored type. The switch has no default, so a value
        // outside these four cases leaves every button unchecked.
        switch ( printStorage.getOpenDrawer() )
        {
        case none:
            radioGroupDrawer.check(R.id.radioButtonDrawerNo);
            break;
        case cash:
            radioGroupDrawer.check(R.id.radioButtonDrawerCash);
            break;
        case print:
            radioGroupDrawer.check(R.id.radioButtonDrawerReceipt);
            break;
        case cashCard:
            radioGroupDrawer.check(R.id.radioButtonDrawerCashCard);
            break;
        }

        // Listeners go on the individual buttons rather than on the group, so the programmatic
        // check above does not cause a write. Note that the receipt button stores the print type,
        // not a type named after receipts.
        radioButtonDrawerNo.setOnClickListener(v -> printStorage.setOpenDrawer(CashDrawerOpenType.none));
        radioButtonDrawerCash.setOnClickListener(v -> printStorage.setOpenDrawer(CashDrawerOpenType.cash) );
        radioButtonDrawerCashCard.setOnClickListener(v -> printStorage.setOpenDrawer(CashDrawerOpenType.cashCard) );
        radioButtonDrawerReceipt.setOnClickListener(v -> printStorage.setOpenDrawer(CashDrawerOpenType.print) );

        return view;
    }
}
