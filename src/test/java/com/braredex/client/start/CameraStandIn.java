/*
 * Replaces CameraX's ProcessCameraProvider under Robolectric. getInstance lazily builds one
 * provider, bindToLifecycle records each owner with its use cases in BOUND, and unbindAll clears
 * BOUND. see(text) draws a QR code into a 640x480 luminance array, then walks the bindings and
 * drops those whose owner is destroyed. For each ImageAnalysis that has an analyzer and a started
 * owner, it posts a new Frame to that analyzer's executor. Each Frame wraps a YuvImage and records
 * when the analyzer closes it, so a test can wait for release.
 */
package com.braredex.client.start;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.UseCase;
import androidx.camera.core.impl.TagBundle;
import androidx.camera.core.impl.utils.ExifData;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.camera.lifecycle.LifecycleCameraProviderImpl;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * The device's camera (CameraX has no camera here): ProcessCameraProvider hands out a provider that keeps the use
 * cases bound to a lifecycle; see(text) puts a QR code holding the text before the camera, and each bound
 * ImageAnalysis whose owner is started gets that frame (YUV_420_888, 640x480) on the executor its analyzer was set
 * with, as CameraX delivers one.
 */
@Implements(ProcessCameraProvider.class)
public class CameraStandIn {
    /**
     * Every frame has this fixed size; the QR code is encoded to fill it, and every plane is sized
     * from it.
     */
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;

    /**
     * The provider is created on first use and never reset, so every getInstance call returns the
     * same object.
     */
    private static ProcessCameraProvider provider;
    /**
     * Copy-on-write lets see remove destroyed bindings while it iterates, and lets binding and
     * frame delivery run on different threads without a ConcurrentModificationException.
     */
    private static final List<Binding> BOUND = new CopyOnWriteArrayList<>();

    private static final class Binding {
        final LifecycleOwner owner;
        final List<UseCase> useCases;

        Binding(LifecycleOwner owner, UseCase[] useCases) {
            this.owner = owner;
            this.useCases = Arrays.asList(useCases);
        }
    }

    @Implementation
    protected static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        if (provider == null) {
            // The provider is built reflectively around a new LifecycleCameraProviderImpl;
            // bindToLifecycle and unbindAll are intercepted below, so binding never reaches that
            // impl.
            provider = ReflectionHelpers.callConstructor(ProcessCameraProvider.class,
                    ClassParameter.from(LifecycleCameraProviderImpl.class, new LifecycleCameraProviderImpl()));
        }
        // The future is already complete, so listeners added by callers run without waiting.
        return Futures.immediateFuture(provider);
    }

    @Implementation
    protected Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        // The selector is ignored, and binding the same owner twice adds two entries, so its
        // analyzers get two frames for each call to see.
        BOUND.add(new Binding(owner, useCases));
        // No Camera object is returned; callers get null.
        return null;
    }

    @Implementation
    protected void unbindAll() {
        // Drops every binding, for all owners at once.
        BOUND.clear();
    }

    /** Shows a QR code holding text to the camera; gives the frames handed to analyzers (none if no camera is on). */
    public static List<Frame> see(String text) throws WriterException {
        // The encoder scales the QR modules to fit 640x480 with its default quiet zone, and the
        // UTF-8 hint lets non-ASCII text survive the round trip through the decoder.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, WIDTH, HEIGHT,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        byte[] luma = new byte[WIDTH * HEIGHT];
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                // Dark modules become 16 and light ones 235, the usual black and white levels of
                // video luminance, so the binarizer sees a clean two-level image.
                luma[y * WIDTH + x] = (byte) (code.get(x, y) ? 16 : 235);
            }
        }
        List<Frame> frames = new ArrayList<>();
        // The loop walks a snapshot, so removing the current binding below is allowed and no other
        // binding is skipped.
        for (Binding binding : BOUND) {
            Lifecycle.State state = binding.owner.getLifecycle().getCurrentState();
            if (state == Lifecycle.State.DESTROYED) {
                // A destroyed owner's use cases are dropped for good, as CameraX unbinds them when
                // the lifecycle is destroyed.
                BOUND.remove(binding);
                continue;
            }
            for (UseCase useCase : binding.useCases) {
                // The analyzer and its executor are read by name from private ImageAnalysis
                // fields; when no analyzer was set, the field is null and the use case is skipped.
                ImageAnalysis.Analyzer analyzer = useCase instanceof ImageAnalysis
                        ? ReflectionHelpers.getField(useCase, "mSubscribedAnalyzer") : null;
                // An owner that is only created, or has been stopped, gets no frame, the way a
                // paused camera delivers none.
                if (analyzer != null && state.isAtLeast(Lifecycle.State.STARTED)) {
                    Executor executor = ReflectionHelpers.getField(useCase, "mSubscribedAnalyzerExecutor");
                    // Each analyzer gets its own Frame, so closing one leaves the others open,
                    // although all of them share the same luminance array.
                    Frame frame = new Frame(luma);
                    frames.add(frame);
                    // Delivery is as asynchronous as the executor; the returned frames let a test
                    // wait until each one reports isClosed.
                    executor.execute(() -> analyzer.analyze(frame));
                }
            }
        }
        // An empty list means no bound ImageAnalysis had both an analyzer and a started owner.
        return frames;
    }

    /** One camera frame as CameraX hands it to an analyzer. */
    public static final class Frame implements ImageProxy, ImageInfo {
        private final YuvImage image;
        /**
         * Volatile because close runs on the analyzer's executor while the test thread polls
         * isClosed.
         */
        private volatile boolean closed;
        private Rect cropRect = new Rect(0, 0, WIDTH, HEIGHT);

        Frame(byte[] luma) {
            image = new YuvImage(luma);
        }

        /** True once the analyzer is done with the frame. */
        public boolean isClosed() {
            return closed;
        }

        @Override
        public void close() {
            closed = true;
        }

        @Override
        public Rect getCropRect() {
            return cropRect;
        }

        @Override
        public void setCropRect(Rect rect) {
            // A null crop resets to the full frame rather than being stored.
            cropRect = rect != null ? rect : new Rect(0, 0, WIDTH, HEIGHT);
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getHeight() {
            return HEIGHT;
        }

        @Override
        public int getWidth() {
            return WIDTH;
        }

        @Override
        public PlaneProxy[] getPlanes() {
            // Each call wraps the three Image planes in new PlaneProxy objects, and every buffer
            // they return is a fresh read-only view from YuvPlane.
            PlaneProxy[] planes = new PlaneProxy[3];
            for (int i = 0; i < 3; i++) {
                Image.Plane plane = image.planes[i];
                planes[i] = new PlaneProxy() {
                    @Override
                    public int getRowStride() {
                        return plane.getRowStride();
                    }

                    @Override
                    public int getPixelStride() {
                        return plane.getPixelStride();
                    }

                    @Override
                    public ByteBuffer getBuffer() {
                        return plane.getBuffer();
                    }
                };
            }
            return planes;
        }

        @Override
        public ImageInfo getImageInfo() {
            // The frame is its own ImageInfo, so the timestamp and rotation come from the same
            // object.
            return this;
        }

        @Override
        public Image getImage() {
            return image;
        }

        @Override
        public TagBundle getTagBundle() {
            return TagBundle.emptyBundle();
        }

        @Override
        public long getTimestamp() {
            // The timestamp is the System.nanoTime reading taken when the YuvImage was built, so
            // frames from later calls to see carry larger values.
            return image.getTimestamp();
        }

        @Override
        public int getRotationDegrees() {
            // Zero rotation: every frame is delivered upright.
            return 0;
        }

        @Override
        public void populateExifData(ExifData.Builder exifBuilder) {
            // the frame carries no EXIF data
        }
    }

    /** The frame's pixels: a luminance plane and two neutral chroma planes at half resolution. */
    private static final class YuvImage extends Image {
        final Plane[] planes;
        private final long timestamp = System.nanoTime();

        YuvImage(byte[] luma) {
            // In 4:2:0 each chroma plane holds a quarter of the luminance samples: 640 × 480 / 4 =
            // 76800 bytes, read with row stride 320.
            byte[] chroma = new byte[WIDTH * HEIGHT / 4];
            // 128 is zero chroma in offset-binary, so the frame is pure grey-scale.
            Arrays.fill(chroma, (byte) 128);
            // Both chroma planes share one array, which holds because their buffers are read-only
            // and the contents are identical.
            planes = new Plane[]{new YuvPlane(luma, WIDTH), new YuvPlane(chroma, WIDTH / 2),
                    new YuvPlane(chroma, WIDTH / 2)};
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return WIDTH;
        }

        @Override
        public int getHeight() {
            return HEIGHT;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        /**
         * There is nothing to release, and Frame.close only sets its own flag without calling
         * this.
         */
        @Override
        public void close() {
        }
    }

    private static final class YuvPlane extends Image.Plane {
        private final byte[] bytes;
        private final int rowStride;

        YuvPlane(byte[] bytes, int rowStride) {
            this.bytes = bytes;
            this.rowStride = rowStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            // A pixel stride of 1 means planar samples with no interleaving, chroma included.
            return 1;
        }

        @Override
        public ByteBuffer getBuffer() {
            // Each call returns a fresh read-only buffer at position zero, so readers can neither
            // change the bytes nor move each other's position.
            return ByteBuffer.wrap(bytes).asReadOnlyBuffer();
        }
    }
}
