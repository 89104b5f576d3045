/*
 * Lets the user pick a Bluetooth printer. On view creation it asks to switch Bluetooth on, then
 * requests the permissions from PermissionHelper, then lists bonded devices; pressing the button
 * adds devices found by discovery. Tapping a bonded device selects it at once, while tapping an
 * unbonded one starts pairing and stores it in pairingItem until the broadcast receiver or
 * onResume reports the outcome. Selecting sends a short test print, stores the choice in the
 * activity-scoped SelectedPrinterViewModel and pops back. The receiver is registered only between
 * onResume and onPause.
 */
package com.braredex.client.settings.print.bt;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import com.braredex.Util;
import com.braredex.client.R;
import com.braredex.client.print.BTPrint;
import com.braredex.client.settings.print.SelectedPrinterViewModel;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class SelectBTDeviceFragment extends Fragment {

    private static final String TAG = "SelectBTDevice";

    private static final int RC_BT_ENABLE_REQUEST = 1;

    /**
     * The three action checks are separate ifs, so each intent is handled by the branch that
     * matches its action.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Nameless devices found by discovery are not listed, while bonded devices
                    // added by afterPermissionGranted skip this filter.
                    if (device.getName()!=null) {
                    // Add the device to the list shown in the ListView
                        addDevice(device);
                    }
            }
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Bond changes for other devices are ignored; comparing addresses ties the event
                // to the item the user tapped.
                if (device != null && pairingItem != null && device.getAddress().equals(pairingItem.getAddress())) {
                    onBondStateChanged(intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR));
                }
            }
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // While a pairing is pending the spinner stays visible, because it then shows
                // pairing progress rather than discovery.
                if (pairingItem == null) {
                        progressBar.setVisibility(View.INVISIBLE);
                }
                discoveryBT.setEnabled(true);
            }
        }
    };
    private ProgressBar progressBar;
    private List<BTItem> listDevices;
    private ArrayAdapter<BTItem> listAdapter;
    private Button discoveryBT;

    private TextView btPermissionInfo;

    /**
     * Set only in the item click handler and cleared on bonding success or in pairingFailed; while
     * it is set, further taps are ignored.
     */
    private BTItem pairingItem; //item we are trying to pair with one at a time
    private ActivityResultLauncher<String[]> requestPermissionLauncher;
    private String[] requiredPermissions;

    public SelectBTDeviceFragment() {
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
        View view = inflater.inflate(R.layout.fragment_select_b_t_device, container, false);

        requiredPermissions = PermissionHelper.getRequiredBTPermissions(true);
        // The callback checks all required permissions again instead of reading the result map, so
        // a partial grant does nothing.
        requestPermissionLauncher =
                registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                    if (PermissionHelper.isPermissionOk(getContext(), requiredPermissions)) {
                        afterPermissionGranted();
                    }
                });

        discoveryBT = view.findViewById(R.id.buttonDiscovery);
        // Stays disabled until afterPermissionGranted confirms the permissions.
        discoveryBT.setEnabled(false);

        progressBar = view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);

        btPermissionInfo = view.findViewById(R.id.bt_permission_info);
        btPermissionInfo.setVisibility(View.GONE);

        listDevices = new ArrayList<>();
        // Each row has two lines: the name, or "?" when the device reports none, above the
        // address.
        listAdapter = new ArrayAdapter<BTItem>(getContext(), android.R.layout.simple_list_item_2, android.R.id.text1, listDevices) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                BTItem item = getItem(position);
                TextView text1 = view.findViewById(android.R.id.text1);
                TextView text2 = view.findViewById(android.R.id.text2);

                text1.setText(item.getName() != null ? item.getName() : "?");
                text2.setText(item.getAddress());

                return view;
            }

        };

        ListView listView = view.findViewById(R.id.listView);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener((parent, view1, position, id) -> {
            BTItem item = (BTItem) parent.getItemAtPosition(position);
            // Taps are ignored while another pairing is pending or while permissions are missing.
            if (item != null && pairingItem == null
            &&PermissionHelper.isPermissionOk(getContext(), requiredPermissions)) {
                // Discovery is stopped first, so it does not run alongside pairing or the test
                // print.
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                if (item.getDevice().getBondState()== BluetoothDevice.BOND_BONDED) {
                    selectDevice(item);
                } else {
                    pairingItem = item;
                    progressBar.setVisibility(View.VISIBLE);
                    //pair with device
                    Log.i("SelectBTDevice", "Pairing with " + item.getNameWithAddress());
                    // createBond only starts pairing; the outcome arrives later as
                    // ACTION_BOND_STATE_CHANGED, and false means pairing could not start.
                    boolean ret = item.getDevice().createBond();
                    if (!ret) {
                        Log.w("SelectBTDevice", "createBond() returned false for " + item.getNameWithAddress());
                        pairingFailed();
                    }
                }
            }
        });

        //Turn on bluetooth if needed
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter nothing further runs, so the button stays disabled and the list stays
        // empty.
        if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                try {
                    // The answer comes back in onActivityResult under RC_BT_ENABLE_REQUEST; a
                    // SecurityException only shows a toast and leaves the screen idle.
                    startActivityForResult(enableBtIntent, RC_BT_ENABLE_REQUEST);
                } catch (SecurityException ex) {
                    Toast.makeText(getContext(), R.string.bt_not_enabled, Toast.LENGTH_LONG).show();
                }
            } else {
                afterBluetoothEnabled();
            }
        }

        discoveryBT.setOnClickListener(v -> startBluetoothDiscovery());

        return view;
    }

    /**
     * Sends "." as a one-byte UTF-8 test print, then stores the item in the view model scoped to
     * the activity, so it outlives this fragment.
     */
    private void selectDevice(BTItem item) {

        BTPrint.getInstance(getContext()).print(item.getDevice(), ".".getBytes(StandardCharsets.UTF_8), true);
        new ViewModelProvider(requireActivity()).get(SelectedPrinterViewModel.class).selectBtItem(item);
        Navigation.findNavController(getActivity(), R.id.nav_host_fragment).popBackStack();
    }

    private void pairingFailed() {
        // This must run before pairingItem is cleared, because the log message reads it.
        Util.logException(getContext(), "BT pairing failed, "+pairingItem.getNameWithAddress(), null);
        pairingItem = null;
        progressBar.setVisibility(View.INVISIBLE);
        Toast.makeText(getContext(), R.string.bt_pairing_failed, Toast.LENGTH_LONG).show();
    }

    /**
     * Receives either a broadcast's bond state or, from onResume, the device's current state.
     * BOND_BONDED completes the pairing and BOND_NONE counts as a failure; any other value keeps
     * waiting.
     */
    private void onBondStateChanged(int bondState) {
        if (pairingItem != null) {
            if (bondState == BluetoothDevice.BOND_BONDED) {
                Log.i("SelectBTDevice", "Paired with " + pairingItem.getNameWithAddress());
                // The item is copied and pairingItem cleared before selectDevice runs, so the
                // fragment leaves the pairing state first.
                BTItem item = pairingItem;
                pairingItem = null;
                progressBar.setVisibility(View.INVISIBLE);
                selectDevice(item);
            } else {
                if (bondState == BluetoothDevice.BOND_NONE) {
                    pairingFailed();
                }
            }
        }
    }

    /**
     * If permissions are missing, it shows the hint and launches the request; the launcher
     * callback reaches afterPermissionGranted only if all permissions are then granted.
     */
    private void afterBluetoothEnabled() {
        if (!PermissionHelper.isPermissionOk(getContext(), requiredPermissions)) {
            btPermissionInfo.setVisibility(View.VISIBLE);
            requestPermissionLauncher.launch(requiredPermissions);
        } else {
            afterPermissionGranted();
        }
    }

    private void afterPermissionGranted() {
        btPermissionInfo.setVisibility(View.GONE);
        discoveryBT.setEnabled(true);
        // Any discovery already running is cancelled, so the button always starts a fresh scan.
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();

        //Add bonded devices
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            addDevice(device);
        }
    }

    private void startBluetoothDiscovery() {
        // If startDiscovery returns false, the button stays enabled and no spinner shows; on
        // success, ACTION_DISCOVERY_FINISHED enables the button again.
        if (PermissionHelper.isPermissionOk(getContext(), requiredPermissions)) {
            boolean ret = BluetoothAdapter.getDefaultAdapter().startDiscovery();
            if (ret) {
                progressBar.setVisibility(View.VISIBLE);
                discoveryBT.setEnabled(false);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK continues to the permission step, RESULT_CANCELED shows a toast, and any other
        // result code is ignored.
        if (requestCode == RC_BT_ENABLE_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                afterBluetoothEnabled();
            }
            if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(getContext(), R.string.cannot_enable_bluetooth, Toast.LENGTH_SHORT).show();
            }
        }

    }

    private void addDevice(BluetoothDevice device) {
        // Wraps the device in a new BTItem and compares it with the existing items using
        // BTItem.equals; new devices go to the top of the list, and the adapter is notified after
        // the lock is released.
        synchronized (listDevices) {
            BTItem btItem = new BTItem(device);
            for (BTItem it : listDevices) {
                if (it.equals(btItem)) {
                    return;
                }
            }
            listDevices.add(0, btItem);
        }
        listAdapter.notifyDataSetChanged();
    }




    @Override
    public void onResume() {
        super.onResume();
        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // Broadcasts sent while the fragment is paused are not received, because the receiver is
        // unregistered in onPause.
        getContext().registerReceiver(bluetoothReceiver, filter);

        // A bond change may have happened while the fragment was paused, so the current bond state
        // is read and handled as if it had arrived by broadcast.
        if (pairingItem != null && PermissionHelper.isPermissionOk(getContext(), requiredPermissions)) { //check if paring is still in progress
            onBondStateChanged(pairingItem.getDevice().getBondState());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Don't forget to unregister the ACTION_FOUND receiver.
        getContext().unregisterReceiver(bluetoothReceiver);
        // Checks for a null adapter and missing permissions before calling cancelDiscovery.
        if (BluetoothAdapter.getDefaultAdapter() != null && PermissionHelper.isPermissionOk(getContext(), requiredPermissions)) {
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        }
    }


}
