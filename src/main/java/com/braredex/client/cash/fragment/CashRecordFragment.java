/*
 * Screen for the cash drawer. It shows the cash currently held in the selected currency, the
 * movement in the current shift and the list of cash records. The add and remove buttons, and the
 * invoice buttons shown only for a SlovakCountry, follow one path: open the drawer if printing
 * settings ask for it, ask for an amount with CashRecordDialog, ask for a note with
 * CashNoteDialog, store a CashRecord, queue sending and refresh. refresh does its storage reads on
 * a background thread and posts the results to the main thread. While the screen is resumed it is
 * registered on EventBus and reloads the list on refreshReceipts events.
 */
package com.braredex.client.cash.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.cash.CashRecord;
import com.braredex.client.cash.CashRecordFactory;
import com.braredex.client.cash.CashRecordType;
import com.braredex.client.connector.info.CashExchangeRate;
import com.braredex.client.connector.info.FiscalMode;
import com.braredex.client.country.CountryService;
import com.braredex.client.country.impl.SlovakCountry;
import com.braredex.client.dialog.CashRecordDialog;
import com.braredex.client.dialog.CashUtil;
import com.braredex.client.event.Event;
import com.braredex.client.event.EventType;
import com.braredex.client.print.GeneralPrint;
import com.braredex.client.receipt.ReceiptSender;
import com.braredex.client.receipt.fiscal.Fiscal;
import com.braredex.client.receipt.fiscal.skFiscal.SkFiscalClient;
import com.braredex.client.receipt.model.ShiftNumberGenerator;
import com.braredex.client.settings.company.CompanyId;
import com.braredex.client.settings.print.CashDrawerOpenType;
import com.braredex.client.settings.print.PrintStorage;
import com.braredex.client.storage.DbInsertException;
import com.braredex.client.storage.DbStorage;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CashRecordFragment extends Fragment {
    Button moneyCurrencyButton;
    TextView currentCash;
    TextView cashMovement;
    ListView cashRecordList;
    ProgressBar progressBar;
    TextView cashRecordNotActive;
    LinearLayout dataBox;
    /**
     * Last total from refresh, passed to CashRecordDialog as the current cash amount; it is only
     * updated on the main thread.
     */
    BigDecimal currentInCash = BigDecimal.ZERO;
    BigDecimal currentCashMovement = BigDecimal.ZERO;
    /**
     * Starts as the company currency while currencyPos starts at 0; changeCurrency then steps
     * through the exchange rates and wraps around at the end.
     */
    Currency currency;
    int currencyPos = 0;
    Button buttonInvoiceAdd;
    Button buttonInvoiceRemove;
    LinearLayout footerInvoiceLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_cash_record, container, false);

        currentCash = rootView.findViewById(R.id.currentCash);
        cashMovement = rootView.findViewById(R.id.cashMovement);
        cashRecordList = rootView.findViewById(R.id.cashRecordList);
        Button addButton = rootView.findViewById(R.id.buttonAdd);
        Button removeButton = rootView.findViewById(R.id.buttonRemove);
        cashRecordNotActive = rootView.findViewById(R.id.cashRecordNotActive);
        dataBox = rootView.findViewById(R.id.dataBox);
        moneyCurrencyButton = rootView.findViewById(R.id.moneyCurrencyButton);
        buttonInvoiceAdd = rootView.findViewById(R.id.buttonInvoiceAdd);
        buttonInvoiceRemove = rootView.findViewById(R.id.buttonInvoiceRemove);
        footerInvoiceLayout = rootView.findViewById(R.id.footerInvoice);

        // The invoice footer and its listeners exist only when the detected country is a
        // SlovakCountry.
        if (CountryService.getInstance().findCountry() instanceof SlovakCountry) {
            footerInvoiceLayout.setVisibility(View.VISIBLE);
            buttonInvoiceAdd.setOnClickListener(v -> addCashInvoice(true));
            buttonInvoiceRemove.setOnClickListener(v -> addCashInvoice(false));
        } else {
            footerInvoiceLayout.setVisibility(View.GONE);
        }

        progressBar = rootView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        cashRecordNotActive.setVisibility(View.GONE);

        // The remove button uses this activity captured at view creation, whereas addCash and
        // addCashInvoice read getActivity when clicked.
        final FragmentActivity activity = getActivity();

        addButton.setOnClickListener(view -> addCash());

        removeButton.setOnClickListener(view -> removeCash(activity));

        currency = PosApplication.get().getSettingsStorage().getCompany().getCurrency();
        moneyCurrencyButton.setOnClickListener(view -> changeCurrency());
        moneyCurrencyButton.setText(currency.getSymbol());

        final List<CashExchangeRate> exchangeRates = PosApplication.get().getSettingsStorage().getCompany().getCashExchangeRates();
        // The currency switch is offered only when more than one exchange rate exists.
        if (exchangeRates.size() > 1) {
            moneyCurrencyButton.setVisibility(View.VISIBLE);
        } else {
            moneyCurrencyButton.setVisibility(View.GONE);
        }
        refresh();
        return rootView;
    }

    private void changeCurrency() {
        final List<CashExchangeRate> exchangeRates = PosApplication.get().getSettingsStorage().getCompany().getCashExchangeRates();
        // Example: with 3 rates and position 2, the position becomes 3, which is not below 3, so
        // it wraps to 0.
        currencyPos++;
        if (currencyPos >= exchangeRates.size()) {
            currencyPos = 0;
        }
        currency = exchangeRates.get(currencyPos).getCurrency();
        moneyCurrencyButton.setText(currency.getSymbol());
        refresh();
    }

    private void removeCash(FragmentActivity activity) {
        if (activity != null) {
            // The drawer opens before the amount dialog appears, so it opens even if no amount is
            // entered; the flag is stored in the record.
            boolean openDrawer = openDrawer();
            CashRecordDialog dialog = CashRecordDialog.create(currentInCash, CashRecordType.REMOVE);
            dialog.setOnEnterNumber(number -> {

                // Without a number, no note is asked for. Only when the drawer was opened is a
                // zero-amount record of type ADD with an empty note stored, carrying the drawer
                // flag.
                if (number != null) {
                    CashNoteDialog noteDialog = CashNoteDialog.create();
                    noteDialog.setOnNote(note -> {

                        final CashRecord record = CashRecordFactory.createCashRecord(
                                CashRecordType.REMOVE, new BigDecimal(number).negate(), note, openDrawer, currency
                        );
                        try {
                            // A failed insert only shows a toast; sending is still queued and the
                            // screen still refreshed.
                            PosApplication.get().getDbStorage().getCashRecordStorage().store(record);
                        } catch (DbInsertException e) {
                            Toast.makeText(getContext(), "Cannot store the record", Toast.LENGTH_LONG).show();
                        }

                        ReceiptSender.enqueueWork(getContext());
                        refresh();
                    });
                    noteDialog.show(activity);
                } else {
                    if (openDrawer) {
                        final CashRecord record = CashRecordFactory.createCashRecord(
                                CashRecordType.ADD, BigDecimal.ZERO, "", openDrawer, currency
                        );
                        try {
                            PosApplication.get().getDbStorage().getCashRecordStorage().store(record);
                        } catch (DbInsertException e) {
                            Toast.makeText(getContext(), "Cannot store the record", Toast.LENGTH_LONG).show();
                        }

                        ReceiptSender.enqueueWork(getContext());
                        refresh();
                    }
                }
            });
            dialog.show(activity);
        }
    }

    private void addCash() {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            boolean openDrawer = openDrawer();
            CashRecordDialog dialog = CashRecordDialog.create(currentInCash, CashRecordType.ADD);
            dialog.setOnEnterNumber(number -> {

                if (number != null) {
                    CashNoteDialog noteDialog = CashNoteDialog.create();
                    noteDialog.setOnNote(note -> {

                        final CashRecord record = CashRecordFactory.createCashRecord(
                                CashRecordType.ADD, new BigDecimal(number), note, openDrawer, currency
                        );
                        try {
                            PosApplication.get().getDbStorage().getCashRecordStorage().store(record);
                        } catch (DbInsertException e) {
                            Toast.makeText(getContext(), "Cannot store the record", Toast.LENGTH_LONG).show();
                        }

                        ReceiptSender.enqueueWork(getContext());
                        refresh();
                    });
                    noteDialog.show(activity);
                } else {
                    if (openDrawer) {
                        final CashRecord record = CashRecordFactory.createCashRecord(
                                CashRecordType.ADD, BigDecimal.ZERO, "", openDrawer, currency
                        );
                        try {
                            PosApplication.get().getDbStorage().getCashRecordStorage().store(record);
                        } catch (DbInsertException e) {
                            Toast.makeText(getContext(), "Cannot store the record", Toast.LENGTH_LONG).show();
                        }

                        ReceiptSender.enqueueWork(getContext());
                        refresh();
                    }
                }
            });
            dialog.show(activity);
        }
    }

    private boolean openDrawer() {
        boolean openDrawer = false;
        // Every drawer setting other than none opens the drawer through GeneralPrint and returns
        // true; none returns false without touching the printer.
        final CashDrawerOpenType cashDrawerOpenType = PrintStorage.getInstance(getContext()).getOpenDrawer();
        if (cashDrawerOpenType != CashDrawerOpenType.none) {
            GeneralPrint.getInstance(getContext()).openDrawer();
            openDrawer = true;
        }
        return openDrawer;
    }

    private void refresh() {
        final CompanyId companyId = PosApplication.get().getSettingsStorage().getCompanyId();
        final DbStorage dbStorage = PosApplication.get().getDbStorage();

        // Without a company id the bar stays hidden and the background thread does nothing, so the
        // screen keeps its previous values.
        progressBar.setVisibility(companyId != null ? View.VISIBLE : View.GONE);
        final Context thisContext = getContext();
        // The currency and context are copied before the thread starts, so the posted result can
        // tell whether the user switched currency in the meantime.
        final Currency selectedCurrency = currency;
        new Thread(() -> {
            if (companyId != null) {
                // calculate current money in cash
                BigDecimal totalCash = CashCalculator.getTotalCashInCurrency(companyId, selectedCurrency);
                boolean cashRecordActive;
                BigDecimal inCash;
                BigDecimal movementTotal;
                if (totalCash != null) {
                    cashRecordActive = true;
                    inCash = totalCash;
                    BigDecimal movement = BigDecimal.ZERO;
                    // Movement sums the amounts of records with the current shift code in the
                    // selected currency; for example, +100 and -30 give 70.
                    for (CashRecord cr : PosApplication.get().getDbStorage().getCashRecordStorage()
                            .getCashRecords(companyId, ShiftNumberGenerator.getShiftCode(), selectedCurrency)) {
                        movement = movement.add(cr.getAmount());
                    }
                    movementTotal = movement;
                } else {
                    cashRecordActive = false;
                    inCash = BigDecimal.ZERO;
                    movementTotal = BigDecimal.ZERO;
                }

                // The full record list for the currency is also loaded off the main thread, with
                // null in place of the shift filter.
                List<CashRecord> values = dbStorage.getCashRecordStorage().getCashRecords(companyId,
                        null, selectedCurrency);

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Nothing to show when the records were asked for after the screen was
                        // left (a late eKasa answer).
                        if (selectedCurrency != currency || thisContext == null) {
                            return;
                        }
                        // Fields and views are written only here on the main thread, so the next
                        // CashRecordDialog receives the latest total.
                        currentInCash = inCash;
                        currentCashMovement = movementTotal;
                        progressBar.setVisibility(View.GONE);

                        cashRecordNotActive.setVisibility(cashRecordActive ? View.GONE : View.VISIBLE);
                        dataBox.setVisibility(cashRecordActive ? View.VISIBLE : View.GONE);

                        currentCash.setText(CashUtil.formatAmount(currentInCash, selectedCurrency));
                        cashMovement.setText(CashUtil.formatAmount(currentCashMovement, selectedCurrency));

                        CashRecordArrayAdapter adapter = new CashRecordArrayAdapter(thisContext, values);
                        cashRecordList.setAdapter(adapter);
                    }
                });
            }
        }).start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration matches the unregister in onPause, so events arrive only while the screen
        // is resumed.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event event) {
        final Context context = getContext();
        if (event.getEventType() == EventType.refreshReceipts) {
            DbStorage dbStorage = PosApplication.get().getDbStorage();
            CompanyId companyId = PosApplication.get().getSettingsStorage().getCompanyId();
            // Runs on the main thread and reloads only the list for the current currency; the cash
            // totals are not recalculated.
            List<CashRecord> values = dbStorage.getCashRecordStorage().getCashRecords(companyId, null, currency);
            if (context != null) {
                CashRecordArrayAdapter adapter = new CashRecordArrayAdapter(context, values);
                cashRecordList.setAdapter(adapter);
            }
        }
    }

    private void addCashInvoice(boolean addCash) {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            boolean openDrawer = openDrawer();
            // The add button records an invoice and the remove button records an invoice return.
            CashRecordType cashRecordType = addCash ? CashRecordType.OTHER_INVOICE : CashRecordType.OTHER_INVOICE_RETURN;
            CashRecordDialog dialog = CashRecordDialog.create(currentInCash, cashRecordType);
            dialog.setOnEnterNumber(number -> {
                if (number != null) {
                    // The note dialog gets a fixed title in place of the default one.
                    CashNoteDialog noteDialog = CashNoteDialog.create("Zadajte \u010d\u00edslo fakt\u00fary");
                    noteDialog.setOnNote(note -> {
                        // An invoice keeps the entered sign and a return is negated, so 30 becomes
                        // -30.
                        final BigDecimal amount = addCash ? new BigDecimal(number) : new BigDecimal(number).negate();
                        final CashRecord record = CashRecordFactory.createCashRecord(
                                cashRecordType, amount, note, openDrawer, currency
                        );

                        // Storing, queueing and refreshing are wrapped in one runnable so they can
                        // be deferred to the fiscal step.
                        Runnable runnable = () -> {
                            try {
                                PosApplication.get().getDbStorage().getCashRecordStorage().store(record);
                            } catch (DbInsertException e) {
                                Toast.makeText(getContext(), "Cannot store the record", Toast.LENGTH_LONG).show();
                            }

                            ReceiptSender.enqueueWork(getContext());
                            refresh();
                        };

                        // In skLocalNine mode the record is stored only if SkFiscalClient invokes
                        // the runnable handed to it along with the record's id, note and amount;
                        // in every other mode it runs at once.
                        if(Fiscal.getFiscalMode() == FiscalMode.skLocalNine) {
                            SkFiscalClient
                                    .getInstance()
                                    .registerCashInvoice(
                                            activity, record.getCashRecordId(), record.getNote(), record.getAmount(), runnable
                                    );
                        } else {
                            runnable.run();
                        }
                    });
                    noteDialog.show(activity);
                }
            });
            dialog.show(activity);
        }
    }
}
