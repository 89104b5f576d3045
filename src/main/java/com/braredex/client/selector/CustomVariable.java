/*
 * Builds a reusable tile view that shows a code, a note and a price. It inflates one of two
 * layouts depending on the big-font selector setting, and it vibrates briefly on each touch-down
 * without consuming the touch.
 */
package com.braredex.client.selector;

import android.content.Context;
import android.graphics.Paint;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braredex.client.PosApplication;
import com.braredex.client.R;

public class CustomVariable extends LinearLayout {

    TextView mCode;
    TextView note;
    TextView price;
    Vibrator vibrator;

    public CustomVariable(Context context) {
        this(context, null);
    }

    public CustomVariable(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout is chosen once, at construction, so a later change to the setting only
        // affects tiles created after it.
        inflate(context, PosApplication.get().getSettingsStorage().isBigFontSelector() ? R.layout.custom_variable2 : R.layout.custom_variable, this);
        mCode = (TextView) findViewById(R.id.custom_variable_mcode);
        note = (TextView) findViewById(R.id.custom_variable_note);
        price = (TextView) findViewById(R.id.custom_variable_price);
        vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false lets children and this view still handle the gesture; the vibration
        // lasts 5 ms.
        if ((ev.getAction() == MotionEvent.ACTION_DOWN) && vibrator.hasVibrator()) {
            vibrator.vibrate(5);
        }
        return false;
    }

    public void setCode(String code) {
        // Only the code view is null-checked; the note and price setters expect their views to
        // exist.
        if (mCode != null) {
            mCode.setText(code);
        }
    }

    public void setNoteMaxLines(int lines) {
        note.setMaxLines(lines);
        note.setEllipsize(TextUtils.TruncateAt.END);
    }

    public void setNote(String text, boolean underline) {
        note.setText(text);
        if (underline) {
            // The underline flag is only ever added. A later setNote(text) leaves an earlier
            // underline in place.
            note.setPaintFlags(note.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
    }

    public void setNote(String text) {
        setNote(text, false);
    }

    public void setPrice(String string) {
        price.setText(string);
    }
}
