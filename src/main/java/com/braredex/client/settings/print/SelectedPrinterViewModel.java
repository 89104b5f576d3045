/*
 * Holds the printer choices a settings screen edits, the print type, the selected Bluetooth item,
 * the selected USB device and a test-print text, as LiveData that views observe. init copies the
 * saved choices from PrintStorage into these holders once per ViewModel instance, reading the
 * Bluetooth device only when the required Bluetooth permissions are granted.
 */
package com.braredex.client.settings.print;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.braredex.client.settings.print.bt.BTItem;
import com.braredex.client.settings.print.bt.PermissionHelper;

public class SelectedPrinterViewModel extends ViewModel {

    /**
     * Makes init load saved settings only once, so selections made later on the screen are not
     * overwritten by a repeated init call.
     */
    private boolean init = false;

    private final MutableLiveData<BTItem> selectedBtItem = new MutableLiveData<>();
    private final MutableLiveData<UsbDevice> selectedUsb = new MutableLiveData<>();

    private final MutableLiveData<PrintType> printType = new MutableLiveData<>();
    private final MutableLiveData<String> printTestText = new MutableLiveData<>();

    public void selectBtItem(BTItem device) {
        selectedBtItem.setValue(device);
    }

    public void setPrintType(PrintType type) {
        printType.setValue(type);
    }

    public LiveData<BTItem> getSelectedBtItem() {
        return selectedBtItem;
    }

    public LiveData<PrintType> getPrintType() {
        return printType;
    }

    public void setTestPrint(String value) {
        printTestText.setValue(value);
    }

    public LiveData<String> getTestPrint() {
        return printTestText;
    }

    /**
     * Returns the mutable holder, so callers can also set the value directly instead of going
     * through selectUsb.
     */
    public MutableLiveData<UsbDevice> getSelectedUsb() {
        return selectedUsb;
    }

    public void selectUsb(UsbDevice usbDevice) {
        selectedUsb.setValue(usbDevice);
    }

    /**
     * Uses setValue throughout, so it must run on the main thread. Without Bluetooth permission
     * the Bluetooth holder is never set and its observers get no value; a saved device that is not
     * bonded is published as null.
     */
    public void init(Context context) {
        if (!init) {
            PrintStorage printStorage = PrintStorage.getInstance(context);
            PrintType printType = printStorage.getPrintType();
            setPrintType(printType);
            if (PermissionHelper.isPermissionOk(context, PermissionHelper.getRequiredBTPermissions(false))) {
                BluetoothDevice device = printStorage.getActualBtDevice();
                selectBtItem(device != null ? new BTItem(device) : null);
            }
            selectUsb(printStorage.getActualUsbDevice());
            init = true;
        }
    }
}
