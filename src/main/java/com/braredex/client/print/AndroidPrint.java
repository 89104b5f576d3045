/*
 * Prints an HTML string through the platform print framework. print posts its work to the main
 * thread, where a WebView loads the markup, and once the page has finished loading
 * createWebPrintJob passes the WebView's print adapter to the system PrintManager. isSupported
 * gates print and returns true in every case.
 */
package com.braredex.client.print;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class AndroidPrint {

    public static void print(final Context context, final String html) {
        if (!AndroidPrint.isSupported()) {
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        // A WebView must be created and used on the main thread, so the whole setup is posted to
        // the main looper even when print is called from a worker thread.
        handler.post(() -> {
            WebView webView = new WebView(context);
            webView.loadDataWithBaseURL(null, html, "text/HTML", "UTF-8", null);

            // The print job may start only after the markup has rendered, so it is started from
            // onPageFinished rather than right after loading.
            WebViewClient viewClient = new WebViewClient() {
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return false;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    createWebPrintJob(context, view);
                }
            };
            webView.setWebViewClient(viewClient);
        });
    }

    private static void createWebPrintJob(Context context, WebView webView) {
        PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();
        try {
            // Any failure while starting the print job is logged and reported to the user.
            printManager.print("BrareDex", printAdapter, new PrintAttributes.Builder().build());
        } catch (Exception e) {
            Log.e("AndroidPrint", "Unable to start print job", e);
            Toast.makeText(context, "Unable to start printing", Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean isSupported() {
        return true;
    }
}
