/*
 * Collects the cash a customer hands over for a price and shows the change due, optionally in
 * another currency chosen from the company's configured cash exchange rates. create stores the
 * price and its currency in the fragment arguments, tracks the newest instance in a static field
 * and dismisses the previous one. getDisplay and setDisplay expose moneyReceivedValue to
 * BaseNumberDialog's number entry, and setDisplay recalculates the change after each new entry, as
 * a currency switch does too. Enter converts the received amount with the current rate and hands
 * it to the OnCashEnter callback before closing.
 */
package com.braredex.client.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.connector.info.CashExchangeRate;
import com.braredex.client.country.DisplayCurrencyFormat;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Currency;
import java.util.List;

public class ReturnCashDialog extends BaseNumberDialog {

    TextView toPayDisplay;
    TextView moneyReceivedDisplay;
    TextView moneyReturnDisplay;
    TextView exchangeRateInfo;

    Button buttonC;
    Button buttonEnter;
    int defaultColor;
    Button moneyReceivedCurrencyButton;

    private OnCashEnter onCashEnter;
    /**
     * Rate in use; set to the first configured rate when the view is built and replaced on each
     * currency switch.
     */
    CashExchangeRate currentExchangeRate = null;
    /**
     * Raw entry as a decimal string; switching currency keeps these digits and reinterprets them
     * in the newly selected currency.
     */
    private String moneyReceivedValue = "0";
    private int exchangeRatePos = 0;

    public static ReturnCashDialog create(BigDecimal price, Currency currency) {

        // A failure while dismissing the old dialog is ignored, so a new one is still created.
        if(justOneDialog != null) {
            try {
                justOneDialog.dismiss();
            }
            catch(Exception e) {}
        }

        justOneDialog = new ReturnCashDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable("price", price);
        bundle.putSerializable("currency", currency);
        justOneDialog.setArguments(bundle);
        return justOneDialog;
    }

    private static ReturnCashDialog justOneDialog = null;

    public ReturnCashDialog() {
        // Required empty public constructor
    }

    public void show(FragmentActivity activity) {
        show(activity.getSupportFragmentManager(), "cash_dialog");
    }

    private void clearDisplay() {
        moneyReceivedDisplay.setText("0");
        moneyReturnDisplay.setText("");
    }

    private BigDecimal getOriginalPrice() {
        return (BigDecimal) getArguments().getSerializable("price");
    }

    private Currency getCurrency() {
        return (Currency) getArguments().getSerializable("currency");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_cash_dialog, container);

        toPayDisplay = v.findViewById(R.id.toPayDisplay);
        moneyReceivedDisplay = v.findViewById(R.id.moneyReceivedDisplay);
        moneyReturnDisplay = v.findViewById(R.id.moneyReturnDisplay);
        exchangeRateInfo = v.findViewById(R.id.exchangeRateInfo);

        toPayDisplay.setText(formatAmount(getOriginalPrice().toString()));
        clearDisplay();

        setupNumberButtons(v);

        buttonC = v.findViewById(R.id.buttonC);
        addButtonListener(buttonC);
        // A long press on C empties the whole entry at once, unlike the short press handled in
        // onClick.
        buttonC.setOnLongClickListener(view -> {
            moneyReceivedValue = "0";
            clearDisplay();
            return true;
        });

        buttonEnter = v.findViewById(R.id.buttonReceipt);
        addButtonListener(buttonEnter);

        defaultColor = moneyReceivedDisplay.getCurrentTextColor();

        moneyReceivedCurrencyButton = v.findViewById(R.id.moneyReceivedCurrencyButton);
        currentExchangeRate = PosApplication.get().getSettingsStorage().getCompany().getCashExchangeRates().get(0);

        updateCurrency();

        moneyReceivedCurrencyButton.setOnClickListener(view -> {
            changeCurrency();
        });

        return v;
    }

    private void changeCurrency() {
        exchangeRatePos++;
        if(!updateCurrency()) {
            Toast.makeText(getContext(), getString(R.string.cash_multiple_currencies_hint), Toast.LENGTH_SHORT).show();
        }
    }

    private boolean updateCurrency() {
        List<CashExchangeRate> rates = PosApplication.get().getSettingsStorage().getCompany().getCashExchangeRates();
        // Wraps back to the first rate after the last, so repeated taps cycle through every
        // configured rate.
        if(exchangeRatePos >= rates.size()) {
            exchangeRatePos = 0;
        }

        currentExchangeRate = rates.get(exchangeRatePos);

        // When the selected rate is in the dialog's own currency, the price is shown unconverted
        // and the rate line is hidden.
        if(getCurrency().equals(currentExchangeRate.getCurrency())) {
            toPayDisplay.setText(formatAmount(getOriginalPrice().toString()));
            exchangeRateInfo.setText("");
            exchangeRateInfo.setVisibility(View.GONE);
            moneyReceivedDisplay.setBackgroundColor(getResources().getColor(R.color.colorDisplay));
        }
        else {
            // The rate is base units per one foreign unit, so the foreign price is price / rate,
            // rounded up to 2 places. Example: 100 / 25 = 4.00; 10 / 3 = 3.34.
            BigDecimal priceInForeignCurrency = getOriginalPrice().divide(currentExchangeRate.getExchangeRate(), 2, RoundingMode.UP);
            toPayDisplay.setText(CashUtil.formatAmount(priceInForeignCurrency, currentExchangeRate.getCurrency()));

            // Shows the rate against the symbol of the first configured rate, e.g. a rate of 25
            // reads as "1 X = 25 Y" with Y the first rate's symbol.
            String exchangeRateText = "1 " + currentExchangeRate.getCurrency().getSymbol() + " = " + currentExchangeRate.getExchangeRate()
                    + " " + rates.get(0).getCurrency().getSymbol();
            exchangeRateInfo.setText(exchangeRateText);
            exchangeRateInfo.setVisibility(View.VISIBLE);
            moneyReceivedDisplay.setBackgroundColor(getResources().getColor(R.color.bankPaymentLight));
        }

        moneyReceivedCurrencyButton.setText(currentExchangeRate.getCurrency().getSymbol());
        updateMoneyReturnDisplay();

        // Returns false when only one rate exists, which makes changeCurrency show the
        // multiple-currencies hint.
        return rates.size() > 1;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        if (v == buttonC) {

            // Closes the dialog only when removeChar returns true, clearing the static reference
            // first.
            if(removeChar()) {
                justOneDialog = null;
                dismiss();
            }
        }

        if (v == buttonEnter && onCashEnter != null) {
            // Converts the entry to the dialog currency: 5 received at rate 25 gives 125, enough
            // for a price of 100; 3 gives 75, which turns the entry red and keeps the dialog open.
            // An entry of exactly zero passes the check and is reported as zero.
            BigDecimal inputAmount = new BigDecimal(moneyReceivedValue);
            BigDecimal inHome = inputAmount.multiply(currentExchangeRate.getExchangeRate());
            if(inHome.compareTo(getOriginalPrice()) < 0 && inHome.compareTo(BigDecimal.ZERO) != 0) {
                moneyReceivedDisplay.setTextColor(getResources().getColor(R.color.errorred));
                return;
            }

            // Only a foreign-currency payment reports the rate and the amount as entered; a
            // same-currency payment passes null for both.
            if(!getCurrency().equals(currentExchangeRate.getCurrency())) {
                onCashEnter.onCashEnter(inHome, currentExchangeRate, inputAmount);
            }
            else {
                onCashEnter.onCashEnter(inHome, null, null);
            }

            justOneDialog = null;
            dismiss();
        }
    }

    private void updateMoneyReturnDisplay() {
        String num = "";
        try {
            BigDecimal real = getOriginalPrice();
            BigDecimal amount = new BigDecimal(moneyReceivedValue).multiply(currentExchangeRate.getExchangeRate());
            // Change is computed only when the converted amount covers the price; otherwise num
            // stays empty and the return field is blanked, because formatAmount yields an empty
            // string for text it cannot parse.
            if (amount.compareTo(real) >= 0) {
                BigDecimal returned = CashUtil.calculateReturned(real, amount);
                num = returned.toString();
            }
        }
        catch(Exception e) {}

        moneyReturnDisplay.setText(formatAmount(num));
        // Restores the normal colour after a rejected Enter turned the entry red.
        moneyReceivedDisplay.setTextColor(defaultColor);
    }

    @Override
    protected String getDisplay() {
        return moneyReceivedValue;
    }

    @Override
    protected void setDisplay(CharSequence sequence) {
        moneyReceivedValue = sequence.toString();
        moneyReceivedDisplay.setText(moneyReceivedValue);
        updateMoneyReturnDisplay();
    }

    @Override
    protected boolean isFixedDecimalPoint() {
        return PosApplication.get().getSettingsStorage().isFixedDecimalPoint();
    }

    /**
     * Text that BigDecimal cannot parse yields an empty string instead of an exception.
     */
    private String formatAmount(String number) {
        try {
            BigDecimal amount = new BigDecimal(number);
            return DisplayCurrencyFormat.formatAmount(amount);
        }
        catch (Exception e) {
            return "";
        }
    }

    public void setOnCashEnter(OnCashEnter onCashEnter) {
        this.onCashEnter = onCashEnter;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static reference only while it still points here, so destroying an older
        // dialog does not forget a newer one made by create.
        if(justOneDialog == this) {
            justOneDialog = null;
        }
    }
}
