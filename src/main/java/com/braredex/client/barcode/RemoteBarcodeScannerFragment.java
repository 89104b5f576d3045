/*
 * Turns the device into a camera barcode scanner; each accepted scan beeps, is shown and is sent
 * on through CustomEventSender with the company's user id. onCreateView builds the views, tone
 * generator, repeat tester and camera wrapper. onResume keeps the screen on, switches the device
 * mode to barcodeScanner and starts the camera. onPause releases the camera, stores the
 * show-in-drawer switch, broadcasts a company change, restores cashRegister mode and drops the
 * keep-screen-on flag unless settings keep it. The switch and info texts are visible only when
 * FROM_SETTINGS is true.
 */
package com.braredex.client.barcode;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.camera.view.PreviewView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.braredex.Util;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.cd.sender.CustomEventSender;
import com.braredex.client.websocket.DeviceMode;

/**
 * Minimal camera barcode scanner
 */
public class RemoteBarcodeScannerFragment extends Fragment {

    /**
     * Boolean argument key; a missing argument bundle counts as false.
     */
    public final static String FROM_SETTINGS = "from_settings";

    private ToneGenerator toneGen1;
    private TextView barcodeValue;
    private Handler resultHandler;
    private PreviewView previewView;
    private BarcodeScannerWrapper wrapper;
    private SwitchCompat switchShowInDrawer;

    private BarcodeRepeatTester barcodeRepeatTester = new BarcodeRepeatTester();

    private static final int REQUEST_CAMERA_PERMISSION = 201;

    public RemoteBarcodeScannerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_remote_barcode_scanner, container, false);
        // Plays the confirmation pip on the music stream at full volume; released in
        // onDestroyView.
        toneGen1 = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
        previewView = view.findViewById(R.id.surface_view);
        barcodeValue = view.findViewById(R.id.barcode_value);
        resultHandler = new Handler(Looper.getMainLooper());

        TextView info1 = view.findViewById(R.id.barcodeInfo1);
        TextView info2 = view.findViewById(R.id.barcodeInfo2);
        switchShowInDrawer = view.findViewById(R.id.switchShowInDrawer);
        if (getArguments() != null && getArguments().getBoolean(FROM_SETTINGS, false)) {
            switchShowInDrawer.setVisibility(View.VISIBLE);
            info1.setVisibility(View.VISIBLE);
            info2.setVisibility(View.VISIBLE);
        } else {
            switchShowInDrawer.setVisibility(View.GONE);
            info1.setVisibility(View.GONE);
            info2.setVisibility(View.GONE);
        }
        switchShowInDrawer.setChecked(PosApplication.get().getSettingsStorage().isShowRemoteScanner());

        // The tester is seeded with the company's items once per created view.
        barcodeRepeatTester.init(PosApplication.get().getSettingsStorage().getCompany().getItems());
        // Only constructed here; the camera starts in onResume, so each visible period gets its
        // own scanner and executor.
        wrapper = new BarcodeScannerWrapper(getActivity(), previewView);
        return view;
    }


    @Override
    public void onPause() {
        super.onPause();
        // Released on every pause because onResume calls init again, which builds a new scanner
        // and executor each time.
        release();
        // The switch value is saved here on pause, not when it is toggled.
        PosApplication.get().getSettingsStorage().setShowRemoteScanner(switchShowInDrawer.isChecked());
        PosApplication.get().getCompanyRefresh().sendCompanyChangedBroadCast();
        Util.setDeviceMode(DeviceMode.cashRegister);

        FragmentActivity ft = getActivity();
        if (ft != null) {
            if (!PosApplication.get().getSettingsStorage().isKeepScreenOn()) {
                ft.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity ft = getActivity();
        if (ft != null) {
            ft.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        Util.setDeviceMode(DeviceMode.barcodeScanner);
        init();
    }


    private void init() {
        wrapper.init(barcodeRepeatTester, barcode -> {
            // Runs on the UI thread, so the beep and the text view can be used directly.
            toneGen1.startTone(ToneGenerator.TONE_CDMA_PIP, Util.BARCODE_BEEP_LEN);
            barcodeValue.setText(barcode);
            CustomEventSender.sendBarcodeEvent(barcode, PosApplication.get().getSettingsStorage().getCompany().getUserId());
        });
    }


    private void release() {
        wrapper.release();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulled after release so a later call does not release it twice; onCreateView builds a
        // new one.
        if (toneGen1 != null) {
            toneGen1.release();
            toneGen1 = null;
        }
    }
}
