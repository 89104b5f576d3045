/*
 * Prints one image, either a logo or a QR code built from a string, and loadBitmap decides which.
 * Raw output happens only on the modern style: the image is scaled down to fit 40 mm by 256 px and
 * then written centred between newlines. HTML output embeds the image as a base64 PNG. Every
 * render decodes a fresh bitmap and recycles it in a finally block, so nothing is cached between
 * calls.
 */
package com.braredex.client.print.paper.command;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import androidmads.library.qrgenearator.QRGEncoder;

import com.braredex.Util;
import com.braredex.client.R;
import com.braredex.client.print.BitmapPrinter;
import com.braredex.client.print.BitmapUtil;
import com.braredex.client.print.PrintBytes;
import com.braredex.client.print.paper.ReceiptPresentment;
import com.braredex.client.settings.print.PrintStorage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BitmapCommand extends Command {
    /**
     * Null means no logo, false the bundled logo and true the stored custom logo; this field is
     * checked before qrData.
     */
    Boolean customerLogo;
    String qrData;

    public BitmapCommand(Boolean customerLogo, String qrData) {
        this.customerLogo = customerLogo;
        this.qrData = qrData;
    }

    @Override
    public void generatePOSBytes(PrinterDescription printerDescription, OutputStream posOutputStream, Context context)
            throws IOException {
        // The basic style prints no images, and returning here avoids decoding a bitmap at all.
        if (printerDescription.getPrinterType() == ReceiptPresentment.basic) {
            return;
        }
        Bitmap image = loadBitmap(context);
        if (image == null) {
            return;
        }

        try {
            // This is reached only when the type is neither basic nor modern, for example null;
            // the finally block still recycles the loaded image.
            if (printerDescription.getPrinterType() != ReceiptPresentment.modern) {
                return;
            }

            // The width limit is 40 mm, converted to pixels by BitmapUtil, and the height limit is
            // a fixed 256 px.
            int widthMaxPx = BitmapUtil.mmToPx(40.0F);
            int heightMaxPx = 256;


            boolean resized = false;

            int width = image.getWidth();
            int height = image.getHeight();

            // Max width
            if (width > widthMaxPx) {
                resized = true;
                // Height shrinks by the same ratio as width, and the float cast keeps the division
                // from truncating before it is rounded.
                height = Math.round((float) height * widthMaxPx / width);
                width = widthMaxPx;
            }

            // This check runs after the width clamp so that both limits hold; for example, a
            // 200x512 image that is within the width limit becomes round(200*256/512)=100 wide and
            // 256 high.
            if (height > heightMaxPx) {
                resized = true;
                width = Math.round((float) width * heightMaxPx / height);
                height = heightMaxPx;
            }

            if (resized) {
                // The original is recycled and the scaled copy replaces image, so the finally
                // block recycles the copy.
                Bitmap scaled = Bitmap.createScaledBitmap(image, width, height, true);
                // The guard keeps the bitmap that is about to be printed from being recycled if
                // the scaler returns the same instance.
                if (scaled != image) {
                    image.recycle();
                }
                image = scaled;
            }

            // One newline before and two after set the image apart from surrounding text, and
            // resetting to left alignment stops the following text from being centred.
            posOutputStream.write("\n".getBytes(printerDescription.getEncoding()));
            posOutputStream.write(PrintBytes.generateCenter());
            posOutputStream.write(BitmapUtil.bitmapToBytes(image));
            posOutputStream.write(PrintBytes.generateLeft());
            posOutputStream.write("\n\n".getBytes(printerDescription.getEncoding()));
        } finally {
            image.recycle();
        }
    }

    @Override
    public void generateHtml(StringBuilder builder, Context context) {
        Bitmap image = loadBitmap(context);
        if (image == null) {
            return;
        }
        // The finally block recycles the bitmap even if building the markup throws.
        try {
            builder.append("<div style=\"text-align: center;\">");
            builder.append(generateHTML(image));
            builder.append("</div>");
            builder.append("<br>");
        }finally {
            image.recycle();
        }
    }

    @Override
    public void generatePOSBitmapBytes(PrinterDescription printerDescription,
                                       OutputStream posOutputStream,
                                       Context context, BitmapPrinter bitmapPrinter) throws IOException {
        // Bitmap mode reuses the raw path, so images still depend on printer type and are never
        // drawn by the BitmapPrinter.
        generatePOSBytes(printerDescription, posOutputStream, context);
    }

    public Bitmap loadBitmap(Context context) {
        if (customerLogo != null) {
            if (!customerLogo) {
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.elementary_logo);
            } else {
                PrintStorage printStorage = PrintStorage.getInstance(context);
                // A custom logo is decoded only when a logo id is stored; any decoding exception
                // is logged and loading falls through to the QR branch.
                if (PrintStorage.getInstance(context).getLogoId() != null) {
                    byte[] logo = printStorage.getLogoFile();
                    try {
                        return BitmapFactory.decodeByteArray(logo, 0, logo.length);
                    } catch (Exception e) {
                        Util.logException(context, "Bitmap logo " + e.getMessage(), e);
                    }
                }
            }
        }
        // This is reached when there is no logo or a logo could not be loaded; if qrData is also
        // null the result is null, and every renderer then writes nothing.
        if (qrData != null) {
            // The data is encoded as a text-type QR code, with 250 passed as the size.
            QRGEncoder qrgEncoder = new QRGEncoder(qrData, null, "TEXT_TYPE", 250);
            try {
                return qrgEncoder.getBitmap(0);
            } catch (Exception e) {
                Util.logException(context, "QR code " + e.getMessage(), e);
                return null;
            }
        }
        return null;
    }

    private String generateHTML(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The bitmap is encoded as a base64 PNG data URI, so the HTML carries the image inline
        // with no separate file.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] imageBytes = baos.toByteArray();
        String imageData = Base64.encodeToString(imageBytes, Base64.DEFAULT);
        return "<img style=\"width:100%;max-width:300px;\" src=\"data:image/png;base64," + imageData + "\">";
    }

    @Override
    public void generateText(StringBuilder builder, Context context) {

    }

    public boolean isCustomerLogo() {
        return customerLogo;
    }

    public String getQrData() {
        return qrData;
    }
}
