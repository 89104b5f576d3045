package com.braredex.client.customer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Renders HTML in an offscreen WebView and saves the drawn page as a PNG in the app cache.
 */
public class HtmlToImageUtil {
    private static final String TAG = "HtmlToImageUtil";
    private static final int RENDER_WIDTH = 940;
    private static final int RENDER_DELAY_MS = 300;

    public interface AfterConvert {
        void onConvert(File fileToShare);
    }

    /**
     * Creates the WebView, so call this on the main thread. afterConvert runs on the main looper
     * RENDER_DELAY_MS after the page finishes loading. It receives null if the PNG could not be
     * written.
     */
    public static void convertDynamicHtmlToImage(Context context, String htmlContent, AfterConvert afterConvert) {

        // Enable slow drawing to fix empty HTML render issues
        WebView.enableSlowWholeDocumentDraw();

        // Create a WebView with initial layout
        WebView webView = new WebView(context);
        // The WebView is never attached to a window, so it needs a manual non-zero layout. Its
        // real height is set later from the content.
        webView.layout(0, 0, RENDER_WIDTH, 1); // Set initial layout for WebView

        // Use a software layer so the whole document can be drawn into a bitmap
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Load the HTML content
        webView.loadDataWithBaseURL(null, htmlContent, "text/html", "UTF-8", null);

        // Set a WebViewClient to wait for the content to finish loading
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Delay the drawing slightly to ensure rendering has completed
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    // Force WebView to re-measure and layout based on the render width
                    view.measure(
                            View.MeasureSpec.makeMeasureSpec(RENDER_WIDTH, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                    );
                    // The width is fixed and the height follows the content. With ARGB_8888 at 4
                    // bytes per pixel, a 940×2000 page needs about 7.5 MB.
                    view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

                    // Create a bitmap to draw the WebView content onto
                    Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    view.draw(canvas);
                    view.destroy();

                    // The file name is fixed, so each conversion overwrites the same
                    // loyaltyCard.png.
                    File imageToShare = saveBitmapToPNG(context, bitmap, "loyaltyCard");
                    afterConvert.onConvert(imageToShare);
                }, RENDER_DELAY_MS);
            }
        });
    }

    private static File saveBitmapToPNG(Context context, Bitmap bitmap, String filename) {
        File cachePath = new File(context.getCacheDir(), "shared_images");
        // The result is ignored. If the directory is missing, opening the stream throws and null
        // is returned.
        cachePath.mkdirs(); // Make sure the directory exists
        File imageFile = new File(cachePath, filename + ".png");
        // PNG is lossless, so the quality argument of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream(imageFile)) {
            // The output will always be PNG
            if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                return imageFile; // Return the file if compression succeeds
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to save bitmap", e);
        }
        return null;
    }
}
