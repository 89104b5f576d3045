/*
 * Persists printer settings in a private SharedPreferences file named PrintPreferences and in a
 * private logo file, behind one process-wide instance. Each setting is a getter and setter pair
 * over its own key: getters supply a default when the key is absent, some derived from the build
 * edition or the company settings, and setters write with apply, except the two device setters,
 * which use commit. Bluetooth and USB printers are saved as identifier strings and turned back
 * into device objects by searching the devices bonded or attached right now, so a saved printer
 * that is absent yields null. Enum settings round-trip through their toStorage and fromStorage
 * methods.
 */
package com.braredex.client.settings.print;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.braredex.client.Edition;
import com.braredex.client.PosApplication;
import com.braredex.client.connector.info.Company;
import com.braredex.client.connector.info.LogoId;
import com.braredex.client.print.paper.ReceiptPresentment;
import com.braredex.client.sunmi.SunmiConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Set;

public class PrintStorage {
    /**
     * Created lazily by getInstance and then shared; it keeps the Context it was built with for
     * the rest of the process.
     */
    private static PrintStorage instance;

    /**
     * Used for the USB system service and the logo file.
     */
    private Context context;
    private SharedPreferences sp;
    /**
     * Preference keys; renaming any of these strings leaves values already saved under the old key
     * unread, so getters fall back to defaults.
     */
    private static final String PRINT_TYPE = "printType";
    private static final String AUTO_PRINT = "autoPrint";
    private static final String ECO_PRINT = "ecoPrint";
    private static final String ENCODING = "encoding";
    private static final String ESC_CODES_PREFIX = "escCodes";
    private static final String ESC_CODES_SUFFIX = "escCodesSuffix";
    private static final String CUT_PAPER = "cutPaper";
    private static final String OPEN_DRAWER = "openDrawer";
    private static final String OPEN_DRAWER_TYPE = "openDrawerType";
    private static final String STRIP_ACCENTS = "stripAccents";
    private static final String ACTUAL_BT_DEVICE = "actualBTDevice";
    private static final String PRINT_CHARACTER_WIDTH  = "printCharacterWidth";
    private static final String ACTUAL_USB_DEVICE = "actualUsbDevice";

    private static final String PRINT_RECEIPT_REFERENCE = "printReceiptReference";
    private static final String PRINT_RECEIPT_QR_CODE = "printReceiptQRCode";
    private static final String REPLACE_CURRENCY_SYMBOL = "replaceCurrencySymbol";
    private static final String WARM_UP_PRINTER = "warmUpPrinter";
    private static final String ADD_EMPTY_LINES = "addEmptyLines";
    private static final String RECEIPT_PRESENTMENT = "receiptPresentment";
    private static final String LOGO_ID = "logoId";
    /**
     * File name in the app's private files directory, not a preference key, so clearSettings
     * leaves it in place.
     */
    private static final String LOGO_CONTENT = "logo.png";
    private static final String PRINT_CUSTOMER_CARD_RECEIPT = "printCustomerCardReceipt";
    private static final String PRINT_MERCHANT_CARD_RECEIPT = "printMerchantCardReceipt";
    private static final String BITMAP_PRINT = "bitmapPrint";
    private static final String NETWORK_IP_ADDRESS = "networkIPAddress";


    private PrintStorage(Context context) {
        this.context = context;
        sp = context.getSharedPreferences("PrintPreferences", Context.MODE_PRIVATE);
    }

    /**
     * The Context passed on the first call is the one kept; the argument on every later call is
     * ignored.
     */
    public static PrintStorage getInstance(Context context) {
        if (instance == null) instance = new PrintStorage(context);
        return instance;
    }

    /**
     * With nothing stored, the two editions named in the condition default to BLUETOOTH and every
     * other edition to SYSTEM; a stored name that is not a PrintType constant makes valueOf throw
     * IllegalArgumentException.
     */
    public PrintType getPrintType() {
        PrintType def = (Edition.getEdition() == Edition.SUNMI || Edition.getEdition() == Edition.BESTSERON)? PrintType.BLUETOOTH : PrintType.SYSTEM;
        String str = sp.getString(PRINT_TYPE, def.toStorage());
        PrintType pt = PrintType.fromStorage(str);
        return pt;
    }

    public void setPrintType(PrintType printType) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(PRINT_TYPE, printType.toStorage());
        editor.apply();
    }

    public boolean isAutoPrint() {
        return sp.getBoolean(AUTO_PRINT, false);
    }

    public void setAutoPrint(boolean autoPrint) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(AUTO_PRINT, autoPrint);
        editor.apply();
    }

    public boolean isEcoPrint() {
        return sp.getBoolean(ECO_PRINT, false);
    }

    public void setEcoPrint(boolean ecoPrint) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(ECO_PRINT, ecoPrint);
        editor.apply();
    }

    public boolean isCutPaper() {
        return sp.getBoolean(CUT_PAPER, false);
    }

    public void setCutPaper(boolean cutPaper) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(CUT_PAPER, cutPaper);
        editor.apply();
    }

    /**
     * Reads the newer string key first; only when it is absent does the older boolean key decide,
     * true mapping to print and false or missing to none. setOpenDrawer writes only the string
     * key, so after one save the old boolean no longer has any effect.
     */
    public CashDrawerOpenType getOpenDrawer() {
        CashDrawerOpenType tmp = sp.getBoolean(OPEN_DRAWER, false) ? CashDrawerOpenType.print : CashDrawerOpenType.none;
        String str = sp.getString(OPEN_DRAWER_TYPE, tmp.toStorage()); // backwards compatibility
        CashDrawerOpenType openDrawer = CashDrawerOpenType.fromStorage(str);
        return openDrawer;
    }

    public void setOpenDrawer(CashDrawerOpenType openDrawer) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(OPEN_DRAWER_TYPE, openDrawer.toStorage());
        editor.apply();
    }

    /**
     * Fallback order: a stored value, then a fixed encoding for the two editions in the condition,
     * then the company's default print encoding. Only an absent key triggers the fallback, and the
     * fallback value is not written back.
     */
    public String getEncoding() {
        String ret = sp.getString(ENCODING, null);
        if (ret == null) {
            if (Edition.getEdition() == Edition.SUNMI || Edition.getEdition() == Edition.BESTSERON) {
                ret = SunmiConstants.encoding;
            } else {
                Company company = PosApplication.get().getSettingsStorage().getCompany();
                ret = company.getDefaultPrintEncoding();
            }
        }
        return ret;
    }

    public void setEncoding(String str) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(ENCODING, str);
        editor.apply();
    }

    /**
     * Same fallback order as getEncoding: a stored value, then a fixed code string for the two
     * editions in the condition, then the company's default POS codes; any stored string is
     * returned as saved.
     */
    public String getEscCodesPrefix() {
        String ret = sp.getString(ESC_CODES_PREFIX, null);
        if (ret == null) {
            if (Edition.getEdition() == Edition.SUNMI || Edition.getEdition() == Edition.BESTSERON) {
                 ret = "1b;40;1c;43;ff";
            } else {
                Company company = PosApplication.get().getSettingsStorage().getCompany();
                ret = company.getDefaultPOSCodes();
            }
        }
        return ret;
    }

    public void setEscCodesPrefix(String str) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(ESC_CODES_PREFIX, str);
        editor.apply();
    }

    /**
     * No edition or company default here: an absent key yields an empty string, so callers never
     * receive null.
     */
    public String getEscCodesSuffix() {
        String ret = sp.getString(ESC_CODES_SUFFIX, null);
        if (ret == null) {
            return "";
        } else {
            return ret;
        }
    }

    public void setEscCodesSuffix(String str) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(ESC_CODES_SUFFIX, str);
        editor.apply();
    }

    public boolean isStripAccents() {
        return sp.getBoolean(STRIP_ACCENTS, false);
    }

    public void setStripAccents(boolean stripAccents) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(STRIP_ACCENTS, stripAccents);
        editor.apply();
    }

    /**
     * Turns the saved hardware address back into a device by searching the adapter's bonded
     * devices; null when no address is saved or no bonded device has that address.
     */
    public BluetoothDevice getActualBtDevice() {
        // On the two editions in the condition a fixed built-in address is the default, so a
        // bonded device with that address is returned even if nothing was ever saved.
        String defaultValue = (Edition.getEdition() == Edition.SUNMI || Edition.getEdition() == Edition.BESTSERON)? "00:11:22:33:44:55" : null;
        String actualBTDeviceId = sp.getString(ACTUAL_BT_DEVICE, defaultValue);
        if (actualBTDeviceId != null){
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // Only bonded devices are searched, so a saved address whose pairing was removed gives
            // null.
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            for (BluetoothDevice device : pairedDevices) {
                if (device.getAddress().equals(actualBTDeviceId)){
                    return device;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Three outcomes: null when nothing is saved, the device name when the saved address is
     * bonded, and "?" when an address is saved but not bonded now. No edition default applies
     * here, unlike getActualBtDevice.
     */
    protected String getActualBtDeviceName() {
        String actualBTDeviceId = sp.getString(ACTUAL_BT_DEVICE, null);
        if (actualBTDeviceId != null){
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            for (BluetoothDevice device : pairedDevices) {
                if (device.getAddress().equals(actualBTDeviceId)){
                    return device.getName();
                }
            }
            return "?";
        } else {
            return null;
        }
    }

    /**
     * Stores the device's hardware address, which getActualBtDevice compares against bonded
     * devices; null removes the key so the getters return to their defaults. commit writes
     * synchronously on the calling thread.
     */
    public void setBtDevice(BluetoothDevice device) {
        SharedPreferences.Editor editor = sp.edit();
        if (device != null) {
            editor.putString(ACTUAL_BT_DEVICE, device.getAddress());
        } else {
            editor.remove(ACTUAL_BT_DEVICE);
        }
        editor.commit();
    }

    /**
     * Saves the string from getUsbDeviceId, the same function getActualUsbDevice applies to
     * attached devices, so a later match depends on that string staying the same; null removes the
     * key.
     */
    public void setUsbDevice(UsbDevice device) {
        SharedPreferences.Editor editor = sp.edit();
        if (device != null) {
            editor.putString(ACTUAL_USB_DEVICE, getUsbDeviceId(device));
        } else {
            editor.remove(ACTUAL_USB_DEVICE);
        }
        editor.commit();
    }

    /**
     * Recomputes getUsbDeviceId for each currently attached device and returns the first whose id
     * equals the saved one; no saved id or an unplugged printer gives null.
     */
    public UsbDevice getActualUsbDevice() {
        String actualUsbDeviceId = sp.getString(ACTUAL_USB_DEVICE, null);
        if (actualUsbDeviceId != null){
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            for (UsbDevice device : deviceList.values()) {
                if (getUsbDeviceId(device).equals(actualUsbDeviceId)){
                    return device;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Returns the identifier string from getUsbDeviceId rather than a product name, and only while
     * the saved device is attached; otherwise null.
     */
    public String getActualUsbDeviceName() {
        UsbDevice device = getActualUsbDevice();
        if (device != null) {
            return getUsbDeviceId(device);
        } else {
            return null;
        }
    }

    /**
     * Removes every preference key in this file, so each getter returns its default again; the
     * logo file is stored separately.
     */
    public void clearSettings() {
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * 32 characters per line when nothing has been saved.
     */
    public int getCharactersWidth() {
        int ret = sp.getInt(PRINT_CHARACTER_WIDTH , 32);
        return ret;
    }

    public void setCharactersWidth(int width) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(PRINT_CHARACTER_WIDTH, width);
        editor.apply();
    }

    /**
     * Picks the first available of manufacturer name, serial number, product name and numeric
     * device id. Example: manufacturer null, serial null, product "P" gives "P"; all three null
     * gives the device id, such as "1002". The result is both what setUsbDevice saves and what
     * getActualUsbDevice compares against.
     */
    public static String getUsbDeviceId(UsbDevice device) {
        String actualUsbDeviceId;
        if (device.getManufacturerName() != null) {
            actualUsbDeviceId = device.getManufacturerName();
        } else {
            try {
                if (device.getSerialNumber() != null) {
                    actualUsbDeviceId = device.getSerialNumber();
                } else if (device.getProductName() != null) {
                    actualUsbDeviceId = device.getProductName();
                } else {
                    actualUsbDeviceId = Integer.toString(device.getDeviceId());
                }
            } catch (SecurityException  e) {
                if (device.getProductName() != null) {
                    actualUsbDeviceId = device.getProductName();
                } else {
                    actualUsbDeviceId = Integer.toString(device.getDeviceId());
                }
            }
        }

        return actualUsbDeviceId;
    }

    /**
     * Defaults to true, as do the two card-receipt flags below; most other flags in this class
     * default to false.
     */
    public boolean isPrintReceiptReference() {
        return sp.getBoolean(PRINT_RECEIPT_REFERENCE, true);
    }

    public void setPrintReceiptReference(boolean printReceiptReference) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(PRINT_RECEIPT_REFERENCE, printReceiptReference);
        editor.apply();
    }

    public boolean isPrintReceiptQRCode() {
        return sp.getBoolean(PRINT_RECEIPT_QR_CODE, false);
    }

    public void setPrintReceiptQRCode(boolean printReceiptQRCode) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(PRINT_RECEIPT_QR_CODE, printReceiptQRCode);
        editor.apply();
    }

    /**
     * With no stored value the default is true only when a company is set and its currency code is
     * EUR or PHP; e.g. a company in EUR with nothing stored gives true, and a stored false then
     * overrides it. Without a company the default is false.
     */
    public boolean isReplaceCurrencySymbol() {
        Company company = PosApplication.get().getSettingsStorage().getCompany();
        boolean def = false;
        if (company != null) {
            String currencyCode = company.getCurrency().getCurrencyCode();
            def = currencyCode.equals("EUR") || currencyCode.equals("PHP");
        }
        return sp.getBoolean(REPLACE_CURRENCY_SYMBOL, def);
    }

    public void setReplaceCurrencySymbol(boolean replaceCurrencySymbol) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(REPLACE_CURRENCY_SYMBOL, replaceCurrencySymbol);
        editor.apply();
    }


    public boolean isWarmUpPrinter() {
        return sp.getBoolean(WARM_UP_PRINTER, false);
    }

    public void setWarmUpPrinter(boolean warmUpPrinter) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(WARM_UP_PRINTER, warmUpPrinter);
        editor.apply();
    }

    public boolean isAddEmptyLines() {
        return sp.getBoolean(ADD_EMPTY_LINES, false);
    }

    /**
     * Writes the ADD_EMPTY_LINES key; the parameter holds the new value for that key.
     */
    public void setAddEmptyLines(boolean warmUpPrinter) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(ADD_EMPTY_LINES, warmUpPrinter);
        editor.apply();
    }

    /**
     * With nothing stored the modern presentment is returned.
     */
    public ReceiptPresentment getReceiptPresentment() {
        String ret = sp.getString(RECEIPT_PRESENTMENT, ReceiptPresentment.modern.toSettingsStorage());
        return ReceiptPresentment.fromSettingStorage(ret);
    }

    public void setReceiptPresentment(ReceiptPresentment value) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(RECEIPT_PRESENTMENT, value.toSettingsStorage());
        editor.apply();
    }

    /**
     * null when no logo id is stored; otherwise the saved string is parsed with LogoId.fromString.
     */
    public LogoId getLogoId() {
        String ret = sp.getString(LOGO_ID, null);
        LogoId result = null;
        if (ret != null) {
            result = LogoId.fromString(ret);
        }
        return result;
    }

    /**
     * Stores the id's string form for getLogoId to parse back; null removes the key, so getLogoId
     * then returns null.
     */
    public void setLogoId(LogoId value) {
        SharedPreferences.Editor editor = sp.edit();
        if (value != null) {
            editor.putString(LOGO_ID, value.getId().toString());
        } else {
            editor.remove(LOGO_ID);
        }
        editor.apply();
    }

    /**
     * Reads the whole logo file into memory. A missing file and a read error both return an empty
     * array instead of throwing, so callers treat either as no logo; read errors are also logged.
     */
    public byte[] getLogoFile() {
        try (FileInputStream reader = context.openFileInput(PrintStorage.LOGO_CONTENT); ByteArrayOutputStream outputStream = new ByteArrayOutputStream()){
            copy(reader, outputStream);
            return outputStream.toByteArray();
        } catch (FileNotFoundException e) {
            return new byte[0];
        } catch (IOException e) {
            Log.e("logo", "Cannot read logo file" + e.getMessage(), e);
            return new byte[0];
        }
    }

    /**
     * openFileOutput with MODE_PRIVATE replaces any existing logo. Write errors are logged and not
     * rethrown, so the caller receives no signal that saving failed.
     */
    public void setLogoFile(byte[] content) {
        try (FileOutputStream writer = context.openFileOutput(PrintStorage.LOGO_CONTENT, Context.MODE_PRIVATE); ByteArrayInputStream inputStream = new ByteArrayInputStream(content)) {
            copy(inputStream, writer);
        } catch (IOException e) {
            Log.e("logo", "Cannot store logo file" + e.getMessage(), e);
        }
    }

    /**
     * Copies the input to the output in 1024-byte chunks, then flushes; both streams are closed by
     * the callers' try-with-resources, not here.
     */
    private void copy(InputStream in, OutputStream out) throws IOException {
        final byte buf[] = new byte[1024];
        int len;
        // Stops once read returns -1 at end of stream; a 2500-byte logo takes three writes of
        // 1024, 1024 and 452 bytes.
        while ((len = in.read(buf)) > 0)
            out.write(buf, 0, len);
        out.flush();
    }


    public boolean isPrintCustomerCardReceipt() {
        return sp.getBoolean(PRINT_CUSTOMER_CARD_RECEIPT, true);
    }

    public void setPrintCustomerCardReceipt(boolean printCustomerCardReceipt) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(PRINT_CUSTOMER_CARD_RECEIPT, printCustomerCardReceipt);
        editor.apply();
    }

    public boolean isPrintMerchantCardReceipt() {
        return sp.getBoolean(PRINT_MERCHANT_CARD_RECEIPT, true);
    }

    public void setPrintMerchantCardReceipt(boolean printMerchantCardReceipt) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(PRINT_MERCHANT_CARD_RECEIPT, printMerchantCardReceipt);
        editor.apply();
    }

    public boolean isBitmapPrint() {
        return sp.getBoolean(BITMAP_PRINT, false);
    }

    public void setBitmapPrint(boolean bitmapPrint) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(BITMAP_PRINT, bitmapPrint);
        editor.apply();
    }

    /**
     * Kept as one host:port string with a built-in default; nothing here parses or checks it.
     */
    public String getNetworkIpAddress() {
        return sp.getString(NETWORK_IP_ADDRESS, "192.168.0.100:9100");
    }

    public void setNetworkIpAddress(String networkIpAddress) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(NETWORK_IP_ADDRESS, networkIpAddress);
        editor.apply();
    }
}
