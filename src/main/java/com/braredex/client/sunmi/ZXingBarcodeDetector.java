/*
 * Lets the Mobile Vision Detector pipeline decode barcodes with ZXing's MultiFormatReader. Each
 * detect call tries one of two views of the frame, switching through the rotation field. One view
 * is the full grayscale frame read as planar luminance, and the other is a 300x300 center crop
 * turned 90 degrees. The first call uses the full frame. A successful decode yields one Barcode at
 * key 0 carrying the text, and no match yields an empty array.
 */
package com.braredex.client.sunmi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.ByteArrayOutputStream;

public class ZXingBarcodeDetector extends Detector<Barcode> {
  /**
   * Selects which view the next detect call tries; each branch flips it, so successive frames
   * alternate between the two views.
   */
  boolean rotation = false;
  /**
   * One reader instance is reused for every frame.
   */
  MultiFormatReader reader = new MultiFormatReader();

  @Override
  public SparseArray<Barcode> detect(Frame frame) {
    SparseArray<Barcode> result = new SparseArray<>();
    if (frame.getGrayscaleImageData() == null) {
      return result;
    }
    LuminanceSource source = null;
    // Alternates between a rotated center crop and the full unrotated frame
    if (rotation) {
      int w = frame.getMetadata().getWidth();
      int h = frame.getMetadata().getHeight();
      int centerW = w / 2;
      int centerH = h / 2;
      // The grayscale buffer is wrapped as NV21 so YuvImage can crop and JPEG-encode it, and the
      // JPEG is then decoded back into a Bitmap to obtain ARGB pixels.
      YuvImage yuvImage = new YuvImage(frame.getGrayscaleImageData().array(), ImageFormat.NV21,
          frame.getMetadata().getWidth(),
          frame.getMetadata().getHeight(),
          null);

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // Crops 150 pixels either side of the center at full quality; for a 640x480 frame the center
      // is (320, 240) and the rectangle runs from (170, 90) to (470, 390).
      yuvImage.compressToJpeg(new Rect(centerW - 150, centerH - 150, centerW + 150, centerH + 150), 100, baos);
      byte[] newByte = baos.toByteArray();

      Bitmap bitmap = BitmapFactory.decodeByteArray(newByte, 0, newByte.length);

      // The reader therefore sees the center region a quarter turn away from how it appears in the
      // full-frame pass.
      bitmap = rotateBitmap(bitmap, 90f);
      int[] dstArray = new int[bitmap.getWidth() * bitmap.getHeight()];
      bitmap.getPixels(dstArray, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
      bitmap.recycle();
      source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), dstArray);
      rotation = false;
    } else {
      // Reads the whole buffer from offset (0, 0) at full frame size, with no horizontal flip
      // (last argument false).
      source = new PlanarYUVLuminanceSource(frame.getGrayscaleImageData().array(),
          frame.getMetadata().getWidth(),
          frame.getMetadata().getHeight(), 0, 0,
          frame.getMetadata().getWidth(),
          frame.getMetadata().getHeight(),
          false);
      rotation = true;
    }
    BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(source));
    try {
      // decode throws NotFoundException when nothing is found, which leaves result empty.
      String bc = reader.decode(image).getText();

      // Only the decoded text is filled in, as the third argument; format, corner points and every
      // typed payload are left zero, empty or null.
      Barcode barcode = new Barcode(0, "", bc, 0, new Point[]{}, null, null,
          null, null, null, null, null, null,
          null, null);
      result.put(0, barcode);
    } catch (NotFoundException e) {
    }
    return result;
  }

  private android.graphics.Bitmap rotateBitmap(android.graphics.Bitmap bitmap, float rotation) {
    Matrix matrix = new Matrix();
    matrix.postRotate(rotation);
    return android.graphics.Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
  }

  @Override
  public boolean isOperational() {
    // Always reports the detector as ready.
    return true;
  }
}
