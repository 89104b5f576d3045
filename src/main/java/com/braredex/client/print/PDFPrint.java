/*
 * Hands an existing PDF file to the Android print framework. print asks the system PrintManager to
 * start a job and passes a PrintPDF adapter. The framework then calls onLayout, which reports a
 * single document named after the file, and onWrite, which copies the file's bytes unchanged into
 * the destination the framework supplies. Any error during the copy is logged rather than thrown
 * back to the caller.
 */
package com.braredex.client.print;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;

import com.braredex.Util;
import com.braredex.client.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PDFPrint {
    /**
     * Reports support unconditionally; no device, API level or service check is made.
     */
    public static boolean isSupported() {
        return true;
    }


    public static void print(Context context, File fileToPrint, String fileName) {
        // A null context makes the call a silent no-op: no job is started and nothing is reported.
        if (context != null) {
            PrintPDF printPDF = new PrintPDF(fileToPrint, fileName);
            PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
            // The job label is the app name, a space, then fileName. The null attributes leave
            // paper size and other settings to the defaults of the system print dialog.
            printManager.print(context.getString(R.string.app_name) + " " + fileName, printPDF, null);
        }
    }


    /**
     * Adapter that serves a ready-made PDF, so layout has nothing to compute and writing is a
     * plain byte copy.
     */
    private static class PrintPDF extends PrintDocumentAdapter {
        final File fileToPrint;
        final String fileName;


        public PrintPDF(File fileToPrint, String fileName) {
            this.fileToPrint = fileToPrint;
            this.fileName = fileName;
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {

            // The framework may cancel between layouts; reporting cancellation here keeps it from
            // waiting for a layout result.
            if (cancellationSignal.isCanceled()){
                callback.onLayoutCancelled();
                return;
            }

            // The document name comes from the file on disk, not from fileName. No page count is
            // set. Passing true marks the layout as changed, which leads the framework to request
            // content through onWrite.
            callback.onLayoutFinished(new PrintDocumentInfo.Builder(fileToPrint.getName()).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true);

        }

        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
            InputStream input = null;
            OutputStream output = null;

            try {

                // The source file and the framework's destination descriptor are wrapped as
                // streams so the bytes can be copied in chunks.
                input = new FileInputStream(fileToPrint);
                output = new FileOutputStream(destination.getFileDescriptor());

                byte[] buf = new byte[1024];
                int bytesRead;

                // The loop copies 1024-byte chunks until read returns -1 at end of file. The final
                // chunk may be shorter and is written with its actual length.
                while ((bytesRead = input.read(buf))>0){
                    output.write(buf, 0, bytesRead);
                }

                // The requested pages array is not consulted; the whole file is always copied, so
                // all pages are reported as written.
                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});


            } catch (FileNotFoundException e) {
                Util.logException(null, "Problem with PDF", e);
            } catch (Exception e) {
                Util.logException(null, "Problem with PDF", e);
            } finally {
                // The finally block runs after success and after a logged failure alike, closing
                // whichever streams were opened.
                try {
                    if (input != null) {
                        input.close();
                    }
                    if (output != null) {
                        output.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
