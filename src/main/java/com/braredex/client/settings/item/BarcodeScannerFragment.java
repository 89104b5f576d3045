/*
 * Shows a camera preview and reports the first scanned barcode to whichever fragment listens on
 * the "requestKey" result key, under "sku", then beeps and pops itself off the back stack. The
 * scanner wrapper is bound to the preview once per view, started in onResume and released in
 * onPause, so scanning runs only while the fragment is in the foreground.
 */
package com.braredex.client.settings.item;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.camera.view.PreviewView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.Navigation;

import com.braredex.Util;
import com.braredex.client.R;
import com.braredex.client.barcode.BarcodeScannerWrapper;

public class BarcodeScannerFragment extends Fragment {

    private BarcodeScannerWrapper wrapper;
    private static final int REQUEST_CAMERA_PERMISSION = 201;
    private ToneGenerator toneGen1;
    private PreviewView previewView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View v = inflater.inflate(R.layout.fragment_barcode_scanner, container, false);
        toneGen1 = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
        previewView = v.findViewById(R.id.surface_view);
        wrapper = new BarcodeScannerWrapper(getActivity(), previewView);
        return v;
    }

    private void release() {
        wrapper.release();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        toneGen1.release();
    }

    @Override
    public void onPause() {
        super.onPause();
        release();
    }

    @Override
    public void onResume() {
        super.onResume();
        init();
    }

    private void init() {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            // Skipped when the fragment is detached, since the callback needs the activity to find
            // the navigation controller.
            wrapper.init(null, (barcode) -> {
                Bundle bundle = new Bundle();
                bundle.putString("sku", barcode);

                // Hands the code to the lifecycle-aware listener on the parent fragment manager,
                // which gets it once that fragment is started again.
                getParentFragmentManager()
                        .setFragmentResult("requestKey", bundle);
                toneGen1.startTone(ToneGenerator.TONE_CDMA_PIP, Util.BARCODE_BEEP_LEN);

                Navigation.findNavController(activity, R.id.nav_host_fragment).popBackStack();
            });
        }
    }
}
