/*
 * Creates a new customer or edits the one held in CustomerModel, using one form for both.
 * onCreateView binds the views, chooses create or update mode from CustomerModel and wires the
 * buttons. onResume then loads the edited customer from the connector and starts listening for
 * scanned codes, and onPause undoes that listening. Saving goes first through the connector and
 * then through CustomerToObjectSaveUtil, and only after both succeed is the customer set in
 * CustomerModel and the screen left. For a new customer in Czechia, the name field also queries
 * ExternalCustomerSystem as it changes.
 */
package com.braredex.client.customer;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.braredex.client.HideKeyboard;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.connector.info.subject.CustomerId;
import com.braredex.client.country.CountryService;
import com.braredex.client.country.impl.cz.CzechiaCountry;
import com.braredex.client.customer.model.CustomerModel;
import com.braredex.client.event.Event;
import com.braredex.client.event.EventType;
import com.braredex.client.receipt.fragment.ExternalCustomerSystem;
import com.braredex.client.receipt.model.UniqueCode;
import com.braredex.client.settings.SettingsStorage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NewCustomerFragment extends Fragment {
    /**
     * Result key for the scanner screen; onResume sets the listener and onPause clears it under
     * this key.
     */
    private static final String SCANNER_KEY_LISTENER = "requestKey";

    /**
     * Non-null means edit mode. It is read from CustomerModel in onCreateView, and onResume uses
     * it to decide whether to load the customer.
     */
    CustomerId editCustomerId;

    //edit texts
    EditText editCompanyReceiptName;
    EditText editCustomId;
    EditText editCustomerEmail;
    EditText editCustomerPhone;
    EditText editCustomerNote;

    //buttons
    Button createUpdateCustomerButton;
    Button buttonGenerateId;
    Button buttonScanBarcode;

    private ProgressBar progressBar;
    private final ExternalCustomerSystem externalCustomerSystem = new ExternalCustomerSystem();

    /**
     * onResume and onPause test the same two scanner types, so EventBus registration and
     * unregistration stay paired.
     */
    private SettingsStorage.BarcodeType barcodeType;

    @Override
    public void onResume() {
        super.onResume();
        if (barcodeType == SettingsStorage.BarcodeType.externalDirect || barcodeType == SettingsStorage.BarcodeType.serialPort) {
            EventBus.getDefault().register(this);
        }

        // The scanner returns its code as the string "sku" in the result bundle, and it replaces
        // any custom ID already typed.
        getParentFragmentManager().setFragmentResultListener(SCANNER_KEY_LISTENER, this, (requestKey, bundle) -> {
            String result = bundle.getString("sku");
            editCustomId.setText(result);
        });

        // load the edited customer's details if they are not filled in yet
        if (editCustomerId != null && editCompanyReceiptName.getText().toString().isEmpty()) {

            // The empty-name check keeps a return from the scanner from overwriting values already
            // in the form. The button stays disabled until the customer arrives, and it stays
            // disabled if loading fails.
            createUpdateCustomerButton.setEnabled(false);

            String apiKey = PosApplication.get().getSettingsStorage().getApiKey();
            PosApplication.get().getConnectorService()
                    .getCustomer(
                            apiKey,
                            editCustomerId,
                            (customer, loyaltyPoints) -> {
                                editCompanyReceiptName.setText(customer.getName());
                                editCustomId.setText(customer.getCustomId());
                                editCustomerEmail.setText(customer.getEmail());
                                editCustomerPhone.setText(customer.getPhone());
                                editCustomerNote.setText(customer.getNote());
                                createUpdateCustomerButton.setEnabled(true);
                            },
                            message -> {
                                // The fragment may be detached by the time the connector answers,
                                // so the toast is skipped when there is no context.
                                if (getContext() != null) {
                                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                                }
                                createUpdateCustomerButton.setEnabled(false);
                            }
                    );
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        getParentFragmentManager().clearFragmentResultListener(SCANNER_KEY_LISTENER);
        if (barcodeType == SettingsStorage.BarcodeType.externalDirect || barcodeType == SettingsStorage.BarcodeType.serialPort) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View root = inflater.inflate(R.layout.fragment_new_customer, container, false);

        // Set only when the caller passes a createCustomerName argument. It prefills the name and,
        // in Czechia, triggers an immediate lookup.
        String createCustomerName = null;
        final Bundle extraBundle = this.getArguments();
        if (extraBundle != null) {
            createCustomerName = extraBundle.getString("createCustomerName");
        }

        editCompanyReceiptName = root.findViewById(R.id.editCompanyReceiptName);
        if (createCustomerName != null) {
            editCompanyReceiptName.setText(createCustomerName);
        }
        editCustomId = root.findViewById(R.id.editCustomId);
        editCustomerEmail = root.findViewById(R.id.editCustomerEmail);
        editCustomerPhone = root.findViewById(R.id.editCustomerPhone);
        editCustomerNote = root.findViewById(R.id.editCustomerNote);
        buttonScanBarcode = root.findViewById(R.id.buttonScanBarcode);

        TextView aresInfo = root.findViewById(R.id.csAresInfo);

        barcodeType = PosApplication.get().getSettingsStorage().getBarcodeScannerType();

        createUpdateCustomerButton = root.findViewById(R.id.createUpdateCustomer);
        Button button_back = root.findViewById(R.id.buttonBack);
        progressBar = root.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        // A non-null CustomerId here switches the form into update mode.
        editCustomerId = (CustomerId) CustomerModel.getInstance(this.getActivity()).getCustomerId().getValue();
        if (editCustomerId != null) {
            createUpdateCustomerButton.setText(R.string.update);
        } else {
            createUpdateCustomerButton.setText(R.string.create);
        }

        FragmentActivity activity = getActivity();

        buttonScanBarcode = root.findViewById(R.id.buttonScanBarcode);
        buttonScanBarcode.setOnClickListener(v -> {
            NavController navController = Navigation.findNavController(activity, R.id.nav_host_fragment);
            navController.navigate(R.id.barcodeScannerFragment, null);
        });

        buttonGenerateId = root.findViewById(R.id.buttonGenerateId);
        buttonGenerateId.setOnClickListener(view1 -> {
            // Generated IDs are "EP" followed by two UniqueCode values.
            String c = "EP" + UniqueCode.generateUniqueCode() + UniqueCode.generateUniqueCode();
            editCustomId.setText(c);
        });

        // Show ARES info
        aresInfo.setVisibility(View.GONE);
        // The ARES info and its lookups apply only to new customers in Czechia. When editing, the
        // info stays hidden, so the text watcher never calls tryAres.
        if (CountryService.getInstance().findCountry() instanceof CzechiaCountry && editCustomerId == null) {
            aresInfo.setVisibility(View.VISIBLE);
            if (createCustomerName != null) {
                // The text watcher is attached only at the end of this method, so the prefilled
                // name did not trigger a lookup; this call makes it explicitly.
                tryAres();
            }
        }

        // cancel on click
        if (activity != null) {
            // Both listeners are set only when the activity exists, because navigation and
            // keyboard hiding need it.
            button_back.setOnClickListener(view1 -> {
                HideKeyboard.hideKeyboard(activity);
                NavController navController = Navigation.findNavController(activity, R.id.nav_host_fragment);
                navController.popBackStack();
            });

            // create or edit on click
            createUpdateCustomerButton.setOnClickListener(view1 -> {
                HideKeyboard.hideKeyboard(activity);
                NavController navController = Navigation.findNavController(activity, R.id.nav_host_fragment);
                // save disables the button and runs one of these callbacks only after full
                // success; failures are handled inside save.
                save(
                        // Na uspech - dotaz na vytisknuti loyalty ID
                        () -> {
                            Context context = this.getContext();
                            // Each exit pops two back-stack entries. Without a custom ID there is
                            // nothing to encode in the QR code, so the card dialog is skipped.
                            if (context == null || editCustomId.getText().toString().isEmpty()) {
                                navController.popBackStack();
                                navController.popBackStack();
                                return;
                            }

                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setPositiveButton(R.string.print_loyalty_card, (dialog, which) -> {
                                LoyaltyCard.printLoyaltyCard(context, editCustomId.getText().toString(), editCompanyReceiptName.getText().toString());
                                navController.popBackStack();
                                navController.popBackStack();
                            });
                            builder.setNeutralButton(R.string.share_loyalty_card, (dialog, which) -> {
                                // The image is rendered asynchronously, so the screen is popped at
                                // once and the share chooser opens later from the captured
                                // context.
                                LoyaltyCard.shareLoyaltyCard(context, editCustomId.getText().toString(), editCompanyReceiptName.getText().toString(), editCustomerEmail.getText().toString());
                                navController.popBackStack();
                                navController.popBackStack();
                            });
                            builder.setNegativeButton(R.string.dialog_no, (dialog, which) -> {
                                navController.popBackStack();
                                navController.popBackStack();
                            });
                            builder.setMessage(R.string.print_customer_card);
                            builder.show();
                        },
                        // Po uprave existujiciho zakaznika
                        () -> {
                            // An update pops one entry, while creation pops two.
                            navController.popBackStack();
                        }
                );
            });
        }

        // While the ARES info is shown, every text change calls tryAres, including the setText
        // that tryAres itself performs.
        editCompanyReceiptName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Visibility serves as the flag for the create-in-Czechia case decided in
                // onCreateView.
                if (aresInfo.getVisibility() == View.VISIBLE) {
                    tryAres();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        return root;
    }

    /**
     * Sends the current name to ExternalCustomerSystem and takes the first match. The name is
     * replaced only when the match's length differs from it. Because setText re-enters tryAres
     * through the text watcher, that length check ends the cycle. For example, typing "Acme" (4
     * characters) with first match "Acme Ltd" (8) sets the field. The watcher then queries "Acme
     * Ltd", and if the first match is still 8 characters long, nothing more is set. A match of
     * equal length but different text is never applied.
     */
    private void tryAres() {
        String name = editCompanyReceiptName.getText().toString();
        progressBar.setVisibility(View.VISIBLE);
        externalCustomerSystem.getFromExternalSystem(name, foundNames -> {
            progressBar.setVisibility(View.GONE);
            if (!foundNames.isEmpty()) {
                String foundMain = foundNames.get(0);
                if (foundMain.length() != name.length()) {
                    editCompanyReceiptName.setText(foundMain);
                }
            }
        });
    }

    /**
     * Delivered on the main thread, so it may touch views. It arrives only while registered for
     * the externalDirect or serialPort scanner types. Null data is ignored rather than clearing
     * the field.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event event) {
        if (event.getEventType() == EventType.barcodeKeyboard) {
            String s = event.getData();
            if (s != null) {
                editCustomId.setText(s);
            }
        }
    }

    /**
     * @param onSuccess - run after a new customer was created and saved
     * @param onUpdated - run after an existing customer was updated and saved
     */
    private void save(Runnable onSuccess, Runnable onUpdated) {
        // The button is re-enabled when the connector call fails, or when an update's local save
        // fails. After a successful save it stays disabled.
        Context context = this.getContext();
        FragmentActivity activity = getActivity();
        String apiKey = PosApplication.get().getSettingsStorage().getApiKey();

        // Disabled first so that a second tap cannot send a duplicate create or edit while the
        // connector call runs.
        createUpdateCustomerButton.setEnabled(false);
        if (editCustomerId == null) {
            // Name, email, custom ID and note are trimmed, and the phone is sent as typed. The
            // same trimmed name goes to CustomerToObjectSaveUtil.
            String name = editCompanyReceiptName.getText().toString().trim();

            progressBar.setVisibility(View.VISIBLE);
            PosApplication.get().getConnectorService()
                    .createCustomer(
                            apiKey,
                            name,
                            editCustomerEmail.getText().toString().trim(),
                            editCustomerPhone.getText().toString(),
                            editCustomId.getText().toString().trim(),
                            editCustomerNote.getText().toString().trim(),
                            customerId -> {
                                CustomerToObjectSaveUtil.save(
                                        activity,
                                        customerId,
                                        name,
                                        () -> {
                                            // The new ID enters CustomerModel only after both the
                                            // connector and the local save succeed, and before
                                            // onSuccess, so it is current when the screen is left.
                                            CustomerModel.getInstance(activity).setCustomerId(customerId);
                                            progressBar.setVisibility(View.GONE);
                                            onSuccess.run();
                                        },
                                        () -> {
                                            // If the local save fails after the customer was
                                            // created, the screen is still left with two pops.
                                            // onSuccess never runs, so no card dialog appears and
                                            // the button stays disabled.
                                            NavController navController = Navigation.findNavController(activity, R.id.nav_host_fragment);
                                            progressBar.setVisibility(View.GONE);
                                            navController.popBackStack();
                                            navController.popBackStack();
                                        }
                                );
                            },
                            message -> {
                                // On connector failure, the toast uses the context read when save
                                // started, and the button is enabled again for another attempt.
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                                createUpdateCustomerButton.setEnabled(true);
                                progressBar.setVisibility(View.GONE);
                            }
                    );

        } else {
            String name = editCompanyReceiptName.getText().toString().trim();

            progressBar.setVisibility(View.VISIBLE);
            PosApplication.get().getConnectorService()
                    .editCustomer(
                            apiKey,
                            editCustomerId,
                            name,
                            editCustomerEmail.getText().toString().trim(),
                            editCustomerPhone.getText().toString(),
                            editCustomId.getText().toString().trim(),
                            editCustomerNote.getText().toString().trim(),
                            () -> CustomerToObjectSaveUtil.save(
                                    activity,
                                    editCustomerId,
                                    name,
                                    () -> {
                                        CustomerModel.getInstance(activity).setCustomerId(editCustomerId);
                                        progressBar.setVisibility(View.GONE);
                                        onUpdated.run();
                                    },
                                    () -> {
                                        // Unlike creation, a failed local save after an edit keeps
                                        // the user on the form with the button enabled to retry.
                                        progressBar.setVisibility(View.GONE);
                                        createUpdateCustomerButton.setEnabled(true);
                                    }
                            ),
                            message -> {
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                                progressBar.setVisibility(View.GONE);
                                createUpdateCustomerButton.setEnabled(true);
                            }
                    );
        }
    }
}
