/*
 * Replaces ML Kit's BarcodeScanning entry points under Robolectric, so getClient returns a Client
 * that decodes QR codes with zxing. Client.process copies the first plane of a media image and
 * runs QRCodeReader on it. A successful decode is wrapped in Decoded and then in a Barcode, so the
 * caller gets a one-element list. A frame with no readable code gives an empty list rather than a
 * failed task. The Image overloads go through InputImage to the same path, while bitmap,
 * byte-buffer and MlImage input fail their task with UnsupportedOperationException.
 */
package com.braredex.client.start;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.Image;

import com.google.android.gms.common.Feature;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.odml.image.MlImage;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * ML Kit's barcode scanner client (its decoder is native code that can't run here): BarcodeScanning.getClient gives
 * a client that reads the QR code in a camera frame's luminance plane with zxing.
 */
@Implements(BarcodeScanning.class)
public class BarcodeClientStandIn {

    /**
     * Each call builds a new Client; Client holds no fields, so nothing is shared between callers.
     */
    @Implementation
    protected static BarcodeScanner getClient() {
        return new Client();
    }

    /**
     * The options are ignored, so requested formats make no difference and only QR codes are ever
     * reported.
     */
    @Implementation
    protected static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return new Client();
    }

    private static final class Client implements BarcodeScanner {
        @Override
        public Task<List<Barcode>> process(InputImage image) {
            // Only an InputImage built from a media Image carries one; for other inputs this is
            // null and the task fails at once.
            Image media = image.getMediaImage();
            if (media == null) {
                return Tasks.forException(new UnsupportedOperationException("the stand-in reads camera frames only"));
            }
            // Plane 0 of a YUV_420_888 frame is luminance, which is all zxing needs; the chroma
            // planes are never read.
            Image.Plane luma = media.getPlanes()[0];
            // The duplicate has its own position and limit, so reading it leaves the plane
            // buffer's position unchanged for other readers of the same frame.
            ByteBuffer buffer = luma.getBuffer().duplicate();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            List<Barcode> barcodes = new ArrayList<>();
            try {
                // The row stride serves as the data width, and the crop is the image's width and
                // height from the top-left corner, so any padding at row ends is skipped; the
                // final false asks for no horizontal mirroring, and the rotation is never applied.
                Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                        bytes, luma.getRowStride(), media.getHeight(), 0, 0, media.getWidth(), media.getHeight(), false))));
                // At most one code is reported per frame, because QRCodeReader returns a single
                // result.
                barcodes.add(new Barcode(new Decoded(result)));
            } catch (ReaderException e) {
                // no code in the frame
            }
            // The task is already complete, so listeners fire without background work; an empty
            // list also covers a code that zxing found but rejected on checksum or format.
            return Tasks.forResult(barcodes);
        }

        @Override
        public Task<List<Barcode>> process(Image image, int rotationDegrees) {
            // The rotation is stored in the InputImage, but the decoding path above ignores it.
            return process(InputImage.fromMediaImage(image, rotationDegrees));
        }

        @Override
        public Task<List<Barcode>> process(Image image, int rotationDegrees, Matrix matrix) {
            return process(InputImage.fromMediaImage(image, rotationDegrees, matrix));
        }

        /**
         * Other inputs are refused through a failed task rather than a thrown exception, so
         * callers see the error in their failure listener.
         */
        @Override
        public Task<List<Barcode>> process(MlImage image) {
            return Tasks.forException(new UnsupportedOperationException("the stand-in reads camera frames only"));
        }

        @Override
        public Task<List<Barcode>> process(Bitmap bitmap, int rotationDegrees) {
            return Tasks.forException(new UnsupportedOperationException("the stand-in reads camera frames only"));
        }

        @Override
        public Task<List<Barcode>> process(ByteBuffer buffer, int width, int height, int rotationDegrees, int format) {
            return Tasks.forException(new UnsupportedOperationException("the stand-in reads camera frames only"));
        }

        @Override
        public int getDetectorType() {
            return TYPE_BARCODE_SCANNING;
        }

        @Override
        public Feature[] getOptionalFeatures() {
            return new Feature[0];
        }

        /**
         * Client holds no resources, so process still works after close.
         */
        @Override
        public void close() {
        }
    }

    /** What the decoder read: a QR code's text. */
    private static final class Decoded implements BarcodeSource {
        /**
         * The zxing decode result; only its text and raw bytes are exposed.
         */
        private final Result result;

        Decoded(Result result) {
            this.result = result;
        }

        @Override
        public int getFormat() {
            // The format is fixed at QR because only QRCodeReader produces these results.
            return Barcode.FORMAT_QR_CODE;
        }

        @Override
        public int getValueType() {
            // The value type is text whatever the content, which is why every structured accessor
            // below returns null.
            return Barcode.TYPE_TEXT;
        }

        @Override
        public Rect getBoundingBox() {
            // No position is given: the box and the corner points are null, so callers that read
            // geometry must handle null.
            return null;
        }

        @Override
        public Barcode.CalendarEvent getCalendarEvent() {
            return null;
        }

        @Override
        public Barcode.ContactInfo getContactInfo() {
            return null;
        }

        @Override
        public Barcode.DriverLicense getDriverLicense() {
            return null;
        }

        @Override
        public Barcode.Email getEmail() {
            return null;
        }

        @Override
        public Barcode.GeoPoint getGeoPoint() {
            return null;
        }

        @Override
        public Barcode.Phone getPhone() {
            return null;
        }

        @Override
        public Barcode.Sms getSms() {
            return null;
        }

        @Override
        public Barcode.UrlBookmark getUrl() {
            return null;
        }

        @Override
        public Barcode.WiFi getWifi() {
            return null;
        }

        @Override
        public String getDisplayValue() {
            // The display value and the raw value are the same decoded string, with no formatting
            // applied.
            return result.getText();
        }

        @Override
        public String getRawValue() {
            return result.getText();
        }

        @Override
        public byte[] getRawBytes() {
            // The bytes are passed through from the zxing result unchanged.
            return result.getRawBytes();
        }

        @Override
        public Point[] getCornerPoints() {
            return null;
        }
    }
}
