/*
 * Lets the user pick a USB printer from the devices attached when the view is created, each
 * labelled with PrintStorage.getUsbDeviceId. Tapping a device the app can already access goes
 * straight to setupPrinter; otherwise the system permission dialog is shown and its answer arrives
 * as a broadcast. mUsbPermissionReceiver catches that broadcast and is registered only between
 * onResume and onPause. setupPrinter records the device in the activity-scoped
 * SelectedPrinterViewModel, sends a short test print and pops back.
 */
package com.braredex.client.settings.print.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import com.braredex.Util;
import com.braredex.client.R;
import com.braredex.client.print.UsbPrint;
import com.braredex.client.settings.print.PrintStorage;
import com.braredex.client.settings.print.SelectedPrinterViewModel;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SelectUSBDeviceFragment extends Fragment {

    /**
     * The PendingIntent passed to requestPermission and the receiver registration both use this
     * action string, so they must match.
     */
    String  ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    final BroadcastReceiver mUsbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    // A denial, or a missing flag (which defaults to false), shows a toast; a
                    // grant that comes without a device does nothing.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            setupPrinter(device);
                        }
                    } else {
                        Toast.makeText(context, R.string.no_access_to_usb_device, Toast.LENGTH_SHORT).show();
                    }

                }
            }
        }
    };
    List<UsbItem> listDevices;
    ArrayAdapter listAdapter;
    ListView listView;

    public SelectUSBDeviceFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_select_u_s_b_device, container, false);

        listDevices = new ArrayList<>();
        listAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_list_item_1, listDevices);

        listView = view.findViewById(R.id.listView);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener((parent, view1, position, id) -> {
            if (getContext() != null) {
                UsbItem item = (UsbItem) parent.getItemAtPosition(position);

                UsbManager mUsbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
                if (mUsbManager.hasPermission(item.getUsbDevice())) {
                    setupPrinter(item.getUsbDevice());
                } else {
                    // Setting the package keeps the broadcast inside this app; FLAG_MUTABLE lets
                    // the system add the device and grant extras that the receiver reads.
                    PendingIntent mPermissionIntent = PendingIntent.getBroadcast(
                            getContext(), 0,
                            new Intent(ACTION_USB_PERMISSION).setPackage(getContext().getPackageName()),
                            PendingIntent.FLAG_MUTABLE);
                    mUsbManager.requestPermission(item.getUsbDevice(), mPermissionIntent);
                }
            }
        });

        fillDeviceList();

        return view;
    }

    /**
     * Runs once per view creation, so devices plugged in later appear only after the view is
     * rebuilt.
     */
    private void fillDeviceList() {
        listDevices.clear();
        UsbManager usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
        Collection<UsbDevice> deviceList = usbManager.getDeviceList().values();
        for (UsbDevice device : deviceList) {
            // The ArrayAdapter displays toString, and UsbItem.toString returns this id string.
            listDevices.add(new UsbItem(device, PrintStorage.getUsbDeviceId(device)));
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Util.unregisterReceiver(getContext(), mUsbPermissionReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        Util.registerReceiver(getContext(), mUsbPermissionReceiver, ACTION_USB_PERMISSION);
    }

    private void setupPrinter(UsbDevice usbDevice) {
       // The selection is stored even when the context is gone; only the ".\n" test print is
       // skipped in that case.
       new ViewModelProvider(requireActivity()).get(SelectedPrinterViewModel.class).selectUsb(usbDevice);

        if (getContext() != null) {
            UsbPrint.getInstance(getContext()).print(usbDevice, ".\n".getBytes(StandardCharsets.UTF_8));
        }
        Navigation.findNavController(getActivity(), R.id.nav_host_fragment).popBackStack();
    }

}
