/*
 * A list row view that inflates `item_simple_login` into itself and only lets callers set the
 * user-name text. The one-argument constructor passes null attributes, so code and XML creation
 * share the same setup.
 */
package com.braredex.client.settings.simplelogin;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braredex.client.R;

public class SimpleLoginLayout extends LinearLayout {

    TextView loginName;

    public SimpleLoginLayout(Context context) {
        this(context, null);
    }

    public SimpleLoginLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.item_simple_login, this);
        loginName = findViewById(R.id.userName);
    }

    public void setLoginName(String name) {
        loginName.setText(name);
    }
}
