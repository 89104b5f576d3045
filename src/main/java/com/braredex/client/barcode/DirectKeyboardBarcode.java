/*
 * Rebuilds barcodes from the key codes of a scanner that types like a keyboard, and posts them as
 * barcodeKeyboard Events on the EventBus. processKeyEvent collects digits from the top row and the
 * numpad. Once at least six are held, it schedules emitBroadcast 200 ms ahead on the Handler and
 * moves that deadline on with every further digit. emitBroadcast posts the snapshot held in
 * toSendContent and clears it.
 */
package com.braredex.client.barcode;

import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;

import com.braredex.client.event.Event;
import com.braredex.client.event.EventType;

import org.greenrobot.eventbus.EventBus;
import org.threeten.bp.Instant;

public class DirectKeyboardBarcode {

    private StringBuilder barcodeContent = new StringBuilder();
    private long barcodeLastReceived = Instant.now().toEpochMilli();
    /**
     * Bound to the looper of the creating thread, so this object must be built on a looper thread,
     * and emitBroadcast runs there.
     */
    private final Handler handler = new Handler();
    private final Context context;
    private String toSendContent;

    public DirectKeyboardBarcode(Context context) {
        this.context = context;
    }

    public void processKeyEvent(int keycode) {
        // A gap of more than 150 ms since the previous key starts a new barcode; the buffer is not
        // cleared after posting, only by such a gap.
        if (Instant.now().toEpochMilli() - barcodeLastReceived > 150) {
            barcodeContent = new StringBuilder();
        }
        barcodeLastReceived = Instant.now().toEpochMilli();
        switch (keycode) {
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_NUMPAD_0:
                barcodeContent.append("0");
                break;
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_NUMPAD_1:
                barcodeContent.append("1");
                break;
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_NUMPAD_2:
                barcodeContent.append("2");
                break;
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_NUMPAD_3:
                barcodeContent.append("3");
                break;
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_NUMPAD_4:
                barcodeContent.append("4");
                break;
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_NUMPAD_5:
                barcodeContent.append("5");
                break;
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_NUMPAD_6:
                barcodeContent.append("6");
                break;
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_NUMPAD_7:
                barcodeContent.append("7");
                break;
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_NUMPAD_8:
                barcodeContent.append("8");
                break;
            case KeyEvent.KEYCODE_9:
            case KeyEvent.KEYCODE_NUMPAD_9:
                barcodeContent.append("9");
                break;
            default:
                return;
        }
        // Each digit cancels the pending post; a non-digit key such as the scanner's closing Enter
        // returned above. Only the last digit of a burst schedules the post.
        handler.removeCallbacks(emitBroadcast);
        // Take eight digits 10 ms apart: the sixth schedules a post of six digits, the seventh and
        // eighth replace it, and 200 ms after the eighth all eight are posted. Shorter runs are
        // never posted.
        if (barcodeContent.length() >= 6) {
            toSendContent = barcodeContent.toString();
            handler.postDelayed(emitBroadcast, 200);
        }
    }

    private final Runnable emitBroadcast = new Runnable() {
        @Override
        public void run() {
            if (toSendContent != null) {
                EventBus.getDefault().post(new Event(EventType.barcodeKeyboard, toSendContent));
            }

            toSendContent = null;
        }
    };
}
