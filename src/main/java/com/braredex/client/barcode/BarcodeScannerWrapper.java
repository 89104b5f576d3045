/*
 * Decodes barcodes from the back camera with ML Kit while showing a CameraX preview, and hands
 * each accepted value to a callback on the UI thread. init checks camera permission, requesting it
 * and returning when it is missing. It then creates the scanner client and a single-thread
 * analysis executor, and binds preview and analysis once the camera provider future completes on
 * the main executor. release shuts these down; the released flag keeps a provider that completes
 * after release from binding the camera.
 */
package com.braredex.client.barcode;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.Surface;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BarcodeScannerWrapper {

    private final FragmentActivity activity;
    private final PreviewView previewView;
    private BarcodeScanner scanner;
    private ProcessCameraProvider cameraProvider;
    private ExecutorService analysisExecutor;
    /**
     * Lets a provider future that completes after release skip binding.
     */
    private boolean released;

    private static final int REQUEST_CAMERA_PERMISSION = 201;

    public BarcodeScannerWrapper(FragmentActivity activity, PreviewView previewView) {
        this.activity = activity;
        this.previewView = previewView;
    }

    public void init(final IBarcodeRepeatTester tester, final OnBarcodeReceive resultReceiver) {
        if (activity == null) {
            return;
        }
        // The permission result is not handled in this class; init has to run again once the
        // permission is granted before the camera starts.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{Manifest.permission.CAMERA},
                    REQUEST_CAMERA_PERMISSION);
            return;
        }

        // Options with no formats set detect every supported format.
        BarcodeScannerOptions options = new BarcodeScannerOptions.Builder().build();
        scanner = BarcodeScanning.getClient(options);
        released = false;
        analysisExecutor = Executors.newSingleThreadExecutor();

        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(activity);
        // The listener runs on the main thread, where CameraX binding must happen.
        cameraProviderFuture.addListener(() -> {
            try {
                cameraProvider = cameraProviderFuture.get();
                if (released) {
                    return;
                }

                Preview preview = new Preview.Builder().build();
                preview.setSurfaceProvider(previewView.getSurfaceProvider());
                preview.setTargetRotation(Surface.ROTATION_0);

                // KEEP_ONLY_LATEST drops frames that arrive while one is still being analysed, so
                // slow detection never builds a queue.
                ImageAnalysis imageAnalysis =
                        new ImageAnalysis.Builder()
                                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                                .build();

                // CameraX delivers the next frame only after this one is closed; the close happens
                // in the completion listener below, after ML Kit has finished with the image.
                imageAnalysis.setAnalyzer(analysisExecutor, imageProxy -> {
                    @SuppressWarnings("UnsafeOptInUsageError")
                    InputImage image = InputImage.fromMediaImage(
                            imageProxy.getImage(),
                            imageProxy.getImageInfo().getRotationDegrees()
                    );

                    scanner.process(image)
                            .addOnSuccessListener(barcodes -> {
                                // Every non-empty value found in a frame is offered, and a code
                                // that stays in view is found again in each frame. Only the tester
                                // can hold back such repeats; a null tester lets every value
                                // through.
                                for (Barcode barcode : barcodes) {
                                    String value = barcode.getRawValue();
                                    if (value != null && !value.isEmpty()) {
                                        if (resultReceiver != null) {
                                            boolean usable = true;
                                            if (tester != null) {
                                                usable = tester.isBarcodeUsable(value);
                                            }
                                            if (usable) {
                                                final String resultValue = value;
                                                activity.runOnUiThread(() -> {
                                                    resultReceiver.onReceive(resultValue);
                                                });
                                            }
                                        }
                                    }
                                }
                            })
                            .addOnFailureListener(Throwable::printStackTrace)
                            .addOnCompleteListener(task -> imageProxy.close());
                });

                CameraSelector cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;

                // Unbinding first removes use cases left bound by an earlier init before the new
                // ones are bound to the activity's lifecycle.
                cameraProvider.unbindAll();
                cameraProvider.bindToLifecycle(activity, cameraSelector, preview, imageAnalysis);

            } catch (Exception e) {
                // Errors from the future or from binding are only printed, and the camera stays
                // unbound.
                e.printStackTrace();
            }
        }, ContextCompat.getMainExecutor(activity));
    }


    /**
     * Any field may still be null if init returned early or the provider future has not
     * completed.
     */
    public void release() {
        released = true;
        if (analysisExecutor != null) {
            analysisExecutor.shutdown();
        }
        if (cameraProvider != null) {
            cameraProvider.unbindAll();
        }
        if (scanner != null) {
            scanner.close();
        }
    }
}
