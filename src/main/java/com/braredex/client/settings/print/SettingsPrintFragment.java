/*
 * Edits the printer settings screen, mirroring PrintStorage into widgets and back. onCreateView
 * fills each widget from storage and wires its listeners. save() writes every widget value back
 * and reports a summary to the connector service; it runs on pause, before a test print, before
 * opening the custom receipt layout and after a reset to defaults. Print type and the chosen
 * Bluetooth or USB device live in an activity-scoped SelectedPrinterViewModel, whose observers
 * drive which sections are visible. The cash drawer mode is instead written to storage the moment
 * a radio button is clicked.
 */
package com.braredex.client.settings.print;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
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
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import com.braredex.client.Edition;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.connector.info.Company;
import com.braredex.client.print.GeneralPrint;
import com.braredex.client.print.paper.Paper;
import com.braredex.client.print.paper.ReceiptPresentment;
import com.braredex.client.print.paper.command.CenterCommand;
import com.braredex.client.print.paper.command.FontSize;
import com.braredex.client.print.paper.command.TextCommand;
import com.braredex.client.settings.print.bt.BTItem;
import com.braredex.client.sunmi.SunmiConstants;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;

public class SettingsPrintFragment extends Fragment {

    /**
     * Widget fields are assigned in onCreateView and read by save(), so save() must not run before
     * the view has been created.
     */
    LinearLayout printerControls;

    LinearLayout printNetworkMode;
    EditText networkIpAddress;
    LinearLayout printBtUsbMode;
    TextView encodingTitle;
    Spinner encoding;
    LinearLayout advancedLayout;
    TextView printEscTitle;
    EditText printEscCodesPrefix;
    EditText printEscCodesSuffix;
    SwitchCompat switchEcoPrint;
    SwitchCompat switchNiceReceipt;
    SwitchCompat switchStripAccent;
    SwitchCompat switchCupPaper;
    SwitchCompat switchAutoPrint;
    SwitchCompat switchWarmUpPrinter;
    SwitchCompat addEmptyLines;
    SwitchCompat switchBitmapPrint;

    SwitchCompat replaceCurrencySymbol;
    SwitchCompat switchPrintReceiptReference;
    SwitchCompat switchPrintReceiptQRCode;
    EditText lineCharacterCount;

    Button setDefault;
    Button customReceiptLayout;

    /**
     * Line width in characters, used both by the reset-to-defaults button and as the fallback when
     * the width field does not parse as an int.
     */
    private static final int DEFAULT_WIDTH = 32;

    /**
     * Set when the stored settings were cleared, so the next onPause does not write the widget
     * values back.
     */
    private boolean settingsCleared;

    public SettingsPrintFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so the fragment's onCreateOptionsMenu and onOptionsItemSelected are called and
        // the clear-settings menu item appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_print, container, false);
        // The view model is scoped to the activity rather than this fragment, so other fragments
        // of the same activity get the same instance and the same print type and device selection.
        SelectedPrinterViewModel model = new ViewModelProvider(requireActivity()).get(SelectedPrinterViewModel.class);
        int okColor = getContext().getResources().getColor(R.color.positive);
        int errorColor = getContext().getResources().getColor(R.color.negative);

        PrintStorage printStorage = PrintStorage.getInstance(getContext());
        RadioGroup selectPrintType = view.findViewById(R.id.radioGroup);
        RadioButton printTypeSystem = view.findViewById(R.id.radioButtonSystem);
        RadioButton printTypeBT = view.findViewById(R.id.radioButtonBluetooth);
        RadioButton printTypeUSB = view.findViewById(R.id.radioButtonUSB);
        RadioButton printTypeNetwork = view.findViewById(R.id.radioButtonNetwork);

        final LinearLayout posSettingsLayout = view.findViewById(R.id.posSettingsLayout);

        final TextView printBTText = view.findViewById(R.id.print_bt_name);
        final TextView printUSBText = view.findViewById(R.id.print_usb_name);

        printBtUsbMode = view.findViewById(R.id.print_bt_usb);
        printNetworkMode = view.findViewById(R.id.print_network);
        networkIpAddress = view.findViewById(R.id.print_network_ip_address);
        lineCharacterCount = view.findViewById(R.id.print_line_character_count);
        printerControls = view.findViewById(R.id.printerControls);

        customReceiptLayout = view.findViewById(R.id.custom_receipt_layout);
        // Saves first, so edits made on this screen are already in storage when the custom layout
        // screen opens.
        customReceiptLayout.setOnClickListener(View -> {
            save();
            Navigation.findNavController(getActivity(), R.id.nav_host_fragment).navigate(R.id.customReceiptSettingsFragment);
        });

        // The view model is the source of truth for the print type: radio clicks only call
        // setPrintType, and this observer both sets the visibility of every section and checks the
        // matching radio button. SYSTEM hides the POS settings and printer controls entirely;
        // NETWORK shows the IP address field instead of the Bluetooth/USB row; BLUETOOTH and USB
        // share that row but each shows only its own device label.
        model.getPrintType().observe(getViewLifecycleOwner(), printType -> {
            switch (printType) {
                case BLUETOOTH:
                    posSettingsLayout.setVisibility(View.VISIBLE);
                    printBtUsbMode.setVisibility(View.VISIBLE);
                    printNetworkMode.setVisibility(View.GONE);
                    printBTText.setVisibility(View.VISIBLE);
                    printUSBText.setVisibility(View.GONE);
                    selectPrintType.check(R.id.radioButtonBluetooth);
                    printerControls.setVisibility(View.VISIBLE);
                    break;
                case USB:
                    posSettingsLayout.setVisibility(View.VISIBLE);
                    printBtUsbMode.setVisibility(View.VISIBLE);
                    printNetworkMode.setVisibility(View.GONE);
                    selectPrintType.check(R.id.radioButtonUSB);
                    printBTText.setVisibility(View.GONE);
                    printUSBText.setVisibility(View.VISIBLE);
                    printerControls.setVisibility(View.VISIBLE);
                    break;
                case SYSTEM:
                    posSettingsLayout.setVisibility(View.GONE);
                    printBtUsbMode.setVisibility(View.GONE);
                    printNetworkMode.setVisibility(View.GONE);
                    printBTText.setVisibility(View.GONE);
                    printUSBText.setVisibility(View.GONE);
                    selectPrintType.check(R.id.radioButtonSystem);
                    printerControls.setVisibility(View.GONE);
                    break;
                case NETWORK:
                    posSettingsLayout.setVisibility(View.VISIBLE);
                    printBtUsbMode.setVisibility(View.GONE);
                    printNetworkMode.setVisibility(View.VISIBLE);
                    printBTText.setVisibility(View.GONE);
                    printUSBText.setVisibility(View.GONE);
                    selectPrintType.check(R.id.radioButtonNetwork);
                    printerControls.setVisibility(View.VISIBLE);
                default:
            }
        });

        String noPrinter = getContext().getResources().getString(R.string.no_printer);
        // A null item means no Bluetooth device is chosen; the label then shows the no-printer
        // text in the error color instead of a name and address.
        model.getSelectedBtItem().observe(getViewLifecycleOwner(), btItem -> {
            if (btItem != null) {
                printBTText.setTextColor(okColor);
                printBTText.setText(btItem.getNameWithAddress());
            } else {
                printBTText.setTextColor(errorColor);
                printBTText.setText(noPrinter);
            }
        });
        model.getSelectedUsb().observe(getViewLifecycleOwner(), usbItem -> {
            if (usbItem != null) {
                printUSBText.setTextColor(okColor);
                // The USB label shows the id string that PrintStorage builds from the device, not
                // the raw device name used later in save().
                printUSBText.setText(PrintStorage.getUsbDeviceId(usbItem));
            } else {
                printUSBText.setTextColor(errorColor);
                printUSBText.setText(noPrinter);
            }
        });

        // One listener is shared by all four radio buttons; it looks at whichever is checked after
        // the click and forwards that type to the view model.
        View.OnClickListener onPrintTypeClicked = View -> {
            if (printTypeSystem.isChecked()) {
                model.setPrintType(PrintType.SYSTEM);
            }
            if (printTypeBT.isChecked()) {
                model.setPrintType(PrintType.BLUETOOTH);
            }
            if (printTypeUSB.isChecked()) {
                model.setPrintType(PrintType.USB);
            }
            if (printTypeNetwork.isChecked()) {
                model.setPrintType(PrintType.NETWORK);
            }
        };

        printTypeSystem.setOnClickListener(onPrintTypeClicked);
        printTypeBT.setOnClickListener(onPrintTypeClicked);
        printTypeUSB.setOnClickListener(onPrintTypeClicked);
        printTypeNetwork.setOnClickListener(onPrintTypeClicked);

        switchEcoPrint = view.findViewById(R.id.switchEcoPrint);
        switchEcoPrint.setChecked(printStorage.isEcoPrint());

        switchNiceReceipt = view.findViewById(R.id.switchNiceReceipt);
        // Only the modern presentment turns this switch on; save() maps an unchecked switch back
        // to basic.
        switchNiceReceipt.setChecked(printStorage.getReceiptPresentment() == ReceiptPresentment.modern);

        switchAutoPrint = view.findViewById(R.id.switchAutoPrint);
        switchAutoPrint.setChecked(printStorage.isAutoPrint());

        switchCupPaper = view.findViewById(R.id.switchCupPaper);
        switchCupPaper.setChecked(printStorage.isCutPaper());

        printEscCodesPrefix = view.findViewById(R.id.print_esc_codes_prefix);
        printEscCodesPrefix.setText(printStorage.getEscCodesPrefix());

        printEscCodesSuffix = view.findViewById(R.id.print_esc_codes_suffix);
        printEscCodesSuffix.setText(printStorage.getEscCodesSuffix());

        switchStripAccent = view.findViewById(R.id.stripAccents);
        switchStripAccent.setChecked(printStorage.isStripAccents());

        switchWarmUpPrinter = view.findViewById(R.id.switchWarmUpPrinter);
        switchWarmUpPrinter.setChecked(printStorage.isWarmUpPrinter());

        addEmptyLines = view.findViewById(R.id.addEmptyLines);
        addEmptyLines.setChecked(printStorage.isAddEmptyLines());

        switchBitmapPrint = view.findViewById(R.id.switchBitmapPrint);
        switchBitmapPrint.setChecked(printStorage.isBitmapPrint());

        replaceCurrencySymbol = view.findViewById(R.id.replaceCurrencySymbol);
        replaceCurrencySymbol.setChecked(printStorage.isReplaceCurrencySymbol());

        // Builds the switch label from the company settings, for example symbol "$" and code "USD"
        // give the label text followed by "$ -> USD".
        Company company = PosApplication.get().getSettingsStorage().getCompany();
        String replace = getResources().getString(R.string.settings_print_switch_replace) +
                " " + company.getCurrencySymbol() +
                " -> " + company.getCurrency().getCurrencyCode();
        replaceCurrencySymbol.setText(replace);

        switchPrintReceiptReference = view.findViewById(R.id.printReceiptReference);
        switchPrintReceiptReference.setChecked(printStorage.isPrintReceiptReference());

        switchPrintReceiptQRCode = view.findViewById(R.id.printReceiptQRCode);
        switchPrintReceiptQRCode.setChecked(printStorage.isPrintReceiptQRCode());

        networkIpAddress.setText(printStorage.getNetworkIpAddress());

        encoding = view.findViewById(R.id.encoding);

        // The int width is turned into text by concatenating it with an empty string.
        lineCharacterCount.setText(printStorage.getCharactersWidth() + "");

        // Must come after the encoding spinner has been looked up, because updateEncoding sets its
        // adapter.
        updateEncoding(printStorage.getEncoding());

        // Captured once here so the dialog callbacks below use this context rather than calling
        // getContext() later.
        Context context = getContext();

        Button printTestBtn = view.findViewById(R.id.print_test);
        // The dialog is prefilled with the last text sent for a test print, kept in the view
        // model, or with "test" when none has been set yet.
        printTestBtn.setOnClickListener(View -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            final EditText input = new EditText(getContext());
            String testString = model.getTestPrint().getValue();
            if (testString == null) {
                testString = "test";
            }
            input.setText(testString);
            builder.setView(input);
            builder.setMessage(R.string.enter_text_to_print);

            builder.setPositiveButton(R.string.dialog_ok, (dialog, which) -> {
                // Stores the current widget values before printing, so storage matches the screen
                // when GeneralPrint is called.
                save();

                String content = input.getText().toString();
                model.setTestPrint(content);

                Paper paper = Paper.create();
                paper.appendSeparator();
                // The flag passed is whether a logo id is stored.
                paper.appendLogo(PrintStorage.getInstance(context).getLogoId() != null);
                paper.append(new CenterCommand(new TextCommand(content + '\n', false, FontSize.NORMAL)));
                // With the modern presentment switched on, the text is printed three more times
                // (bold, then sizes S2 and S3) so the larger styles can be checked too; this reads
                // the switch directly, not stored settings.
                if(switchNiceReceipt.isChecked()) {
                    paper.append(new CenterCommand(new TextCommand(content + '\n', true, FontSize.NORMAL)));
                    paper.append(new CenterCommand(new TextCommand(content + '\n', false, FontSize.S2)));
                    paper.append(new CenterCommand(new TextCommand(content + '\n', false, FontSize.S3)));
                    paper.appendSeparator();
                }

                GeneralPrint.getInstance(context).print(paper);
            });

            builder.show();
        });

        Button selectPrinterBtn = view.findViewById(R.id.selectPrinterButton);
        selectPrinterBtn.setOnClickListener(View -> {
            // Only Bluetooth and USB have a device picker; for SYSTEM, NETWORK or no type, the
            // button does nothing.
            final PrintType printType = model.getPrintType().getValue();
            if (printType == PrintType.BLUETOOTH) {
                Navigation.findNavController(getActivity(), R.id.nav_host_fragment)
                        .navigate(R.id.action_settingsPrintFragment_to_selectBTDeviceFragment);
            }
            if (printType == PrintType.USB) {
                Navigation.findNavController(getActivity(), R.id.nav_host_fragment)
                        .navigate(R.id.action_settingsPrintFragment_to_selectUSBDeviceFragment);
            }
        });

        setDefault = view.findViewById(R.id.set_default);
        setDefault.setOnClickListener(View -> {
            // The two editions tested here get a fixed encoding constant and a fixed prefix
            // string; every other edition takes both defaults from the company settings.
            if (Edition.getEdition() == Edition.SUNMI || Edition.getEdition() == Edition.BESTSERON) {
                updateEncoding(SunmiConstants.encoding);
                printEscCodesPrefix.setText("1b;40;1c;43;ff");
            } else {
                updateEncoding(company.getDefaultPrintEncoding());
                printEscCodesPrefix.setText(company.getDefaultPOSCodes());
            }
            // Only encoding, prefix, suffix, line width and bitmap printing are reset; every other
            // switch keeps its value, and save() then stores the whole screen.
            printEscCodesSuffix.setText("");
            lineCharacterCount.setText("" + DEFAULT_WIDTH);

            switchBitmapPrint.setChecked(false);

            save();
        });

        encodingTitle = view.findViewById(R.id.encodingTitle);
        printEscTitle = view.findViewById(R.id.print_esc_codes_title);
        CheckBox checkBox = view.findViewById(R.id.showAdvanced);
        checkBox.setOnClickListener(View -> showAdvanced(checkBox.isChecked()));

        advancedLayout = view.findViewById(R.id.advancedLayout);
        // Applies the checkbox's current state once at start, since its click listener only runs
        // on later clicks.
        showAdvanced(checkBox.isChecked());

        final RadioGroup openDrawerTypeRadioGroup = view.findViewById(R.id.radioGroupDrawer);
        final RadioButton openDrawerTypeRadioNo = view.findViewById(R.id.radioButtonDrawerNo);
        final RadioButton openDrawerTypeRadioCash = view.findViewById(R.id.radioButtonDrawerCash);
        final RadioButton openDrawerTypeRadioReceipt = view.findViewById(R.id.radioButtonDrawerReceipt);
        final RadioButton openDrawerTypeRadioCashCard = view.findViewById(R.id.radioButtonDrawerCashCard);
        // Selects the radio button for the stored drawer mode; the four enum values shown map one
        // to one onto the four buttons.
        switch (printStorage.getOpenDrawer()) {
            case print:
                openDrawerTypeRadioGroup.check(R.id.radioButtonDrawerReceipt);
                break;
            case cash:
                openDrawerTypeRadioGroup.check(R.id.radioButtonDrawerCash);
                break;
            case cashCard:
                openDrawerTypeRadioGroup.check(R.id.radioButtonDrawerCashCard);
                break;
            case none:
                openDrawerTypeRadioGroup.check(R.id.radioButtonDrawerNo);
        }

        // Drawer mode is saved immediately on each click and is not part of save(), though save()
        // reads it back for the printer report.
        openDrawerTypeRadioNo.setOnClickListener(v -> {
            printStorage.setOpenDrawer(CashDrawerOpenType.none);
        });
        openDrawerTypeRadioCash.setOnClickListener(v -> {
            printStorage.setOpenDrawer(CashDrawerOpenType.cash);
        });
        openDrawerTypeRadioCashCard.setOnClickListener(v -> {
            printStorage.setOpenDrawer(CashDrawerOpenType.cashCard);
        });
        openDrawerTypeRadioReceipt.setOnClickListener(v -> {
            printStorage.setOpenDrawer(CashDrawerOpenType.print);
        });


        return view;
    }

    private void showAdvanced(boolean show) {
        // GONE rather than INVISIBLE, so the hidden advanced section takes no space in the layout.
        final int state = show ? View.VISIBLE : View.GONE;
        advancedLayout.setVisibility(state);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.printer_settings_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_clear_printer_settings) {
            // Wipes stored printer settings and then leaves the screen.
            PrintStorage.getInstance(getContext()).clearSettings();
            // Leaving the screen runs onPause, which skips save() so the cleared storage stays.
            settingsCleared = true;
            Navigation.findNavController(getActivity(), R.id.nav_host_fragment).popBackStack();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reset on every resume, so a cleared flag only suppresses the save in the pause that
        // follows the clear.
        settingsCleared = false;

        ViewModelProvider model = new ViewModelProvider(requireActivity());
        // Reloads the view model's print type and device selection from the context each time the
        // screen comes back.
        model.get(SelectedPrinterViewModel.class).init(getContext());
    }

    @Override
    public void onPause() {
        super.onPause();

        // Every field is saved whenever the screen is paused, so edits persist without an explicit
        // save button. Nothing is saved right after the settings were cleared.
        if (!settingsCleared) {
            save();
        }
    }

    /**
     * Reads every widget and the view model and writes them to PrintStorage, then sends a summary
     * to the connector service. The summary is built from values read back from storage after the
     * writes, so it reflects what was just stored.
     */
    private void save() {
        SelectedPrinterViewModel model = new ViewModelProvider(requireActivity()).get(SelectedPrinterViewModel.class);
        PrintStorage printStorage = PrintStorage.getInstance(getContext());

        // Read from the view model, not from the radio group, because the observer keeps the
        // radios in step with it.
        PrintType type = model.getPrintType().getValue();
        printStorage.setPrintType(type);
        printStorage.setEcoPrint(switchEcoPrint.isChecked());
        printStorage.setReceiptPresentment(switchNiceReceipt.isChecked() ? ReceiptPresentment.modern : ReceiptPresentment.basic);
        printStorage.setCutPaper(switchCupPaper.isChecked());
        printStorage.setEscCodesPrefix(printEscCodesPrefix.getText().toString());
        printStorage.setEscCodesSuffix(printEscCodesSuffix.getText().toString());
        // The spinner holds the charset names that updateEncoding put in its adapter, so the
        // selected item is cast to String.
        printStorage.setEncoding((String) encoding.getSelectedItem());
        printStorage.setStripAccents(switchStripAccent.isChecked());
        printStorage.setReplaceCurrencySymbol(replaceCurrencySymbol.isChecked());

        printStorage.setPrintReceiptReference(switchPrintReceiptReference.isChecked());
        printStorage.setPrintReceiptQRCode(switchPrintReceiptQRCode.isChecked());

        printStorage.setAutoPrint(switchAutoPrint.isChecked());
        printStorage.setWarmUpPrinter(switchWarmUpPrinter.isChecked());
        printStorage.setAddEmptyLines(addEmptyLines.isChecked());
        printStorage.setBitmapPrint(switchBitmapPrint.isChecked());

        printStorage.setNetworkIpAddress(networkIpAddress.getText().toString());

        // Any text that parses as an int is stored as given; empty or non-numeric text, such as ""
        // or "abc", falls back to 32, while "48" stores 48.
        int characters;
        try {
            characters = Integer.parseInt(lineCharacterCount.getText().toString());
        } catch (NumberFormatException e) {
            characters = DEFAULT_WIDTH;
        }
        printStorage.setCharactersWidth(characters);

        // The Bluetooth device is cleared in storage when no item is selected, so storage never
        // keeps a device the screen no longer shows.
        BTItem btItem = model.getSelectedBtItem().getValue();
        if (btItem != null) {
            printStorage.setBtDevice(btItem.getDevice());
        } else {
            printStorage.setBtDevice(null);
        }

        printStorage.setUsbDevice(model.getSelectedUsb().getValue());

        String printerName;
        // Picks a display name for the report: the Bluetooth item name or USB device name when one
        // is selected, "System" for SYSTEM, and "N/A" for NETWORK, unknown types or a missing
        // device.
        switch (type) {
            case BLUETOOTH:
                final BTItem selectedBtItem = model.getSelectedBtItem().getValue();
                printerName = (selectedBtItem != null ? selectedBtItem.getName() : "N/A");
                break;
            case USB:
                final UsbDevice usbDevice = model.getSelectedUsb().getValue();
                printerName = (usbDevice != null ? usbDevice.getDeviceName() : "N/A");
                break;
            case SYSTEM:
                printerName = "System";
                break;
            case NETWORK:
            default:
                printerName = "N/A";
        }

        final String apiKey = PosApplication.get().getSettingsStorage().getApiKey();
        // Both callbacks are empty, so neither success nor failure of the report changes the
        // screen or the stored settings.
        PosApplication.get().getConnectorService().sendPrinterInfo(
                apiKey,
                type.toStorage(),
                printerName,
                printStorage.isEcoPrint(),
                printStorage.getOpenDrawer() != CashDrawerOpenType.none,
                printStorage.isStripAccents(),
                printStorage.getEncoding(),
                printStorage.getEscCodesPrefix(),
                printStorage.getEscCodesSuffix(),
                printStorage.getCharactersWidth(),
                printStorage.getReceiptPresentment(),
                printStorage.isAutoPrint(),
                printStorage.getOpenDrawer(),
                () -> {},
                error -> {});
    }

    /**
     * Fills the encoding spinner with the name of every available charset that can encode, and
     * selects the one whose name equals the given string.
     */
    private void updateEncoding(String selected) {
        // Charset.availableCharsets returns names sorted in a case-insensitive order, so the list
        // keeps that order.
        SortedMap<String, Charset> allEncodings = Charset.availableCharsets();
        Iterator<String> nameIter = allEncodings.keySet().iterator();
        List<String> list = new ArrayList<>();
        int index = 0, selectedIdx = -1;
        while (nameIter.hasNext()) {
            Charset cs = allEncodings.get(nameIter.next());
            // Decode-only charsets are skipped before index is advanced, so index always equals
            // the position of the name in the list.
            if (!cs.canEncode()) continue;
            list.add(cs.name());
            // Matches only the charset's canonical name, not its aliases; for example, with the
            // filtered list ["Big5", "UTF-8"] and selected "UTF-8", selectedIdx becomes 1.
            if (cs.name().equals(selected)) {
                selectedIdx = index;
            }
            index++;
        }

        ArrayAdapter adapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Replacing the adapter drops the previous selection, so the selection step below is
        // needed even when the list is unchanged.
        encoding.setAdapter(adapter);

        // If the name was not found or is null, selectedIdx stays -1 and the spinner keeps its
        // default choice, the first item.
        if (selectedIdx != -1) {
            encoding.setSelection(selectedIdx);
        }
    }
}
