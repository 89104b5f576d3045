/*
 * Receives the redirect that ends SumUp authorization and shows its outcome. It reads the state
 * and code from the intent's data URI, accepts the code only if the state matches the one stored
 * by SumUpClient.authorize, and hands it to processAuthCode. A status label and progress bar
 * report the result, and the OK button, shown only once the result is known, closes the screen.
 */
package com.braredex.client.sumup.auth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.braredex.client.PosApplication;
import com.braredex.client.R;

public class SumUpAuthCallBackActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sumup_auth_callback);
        TextView label = (TextView) findViewById(R.id.textStatus);

        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        Button button = (Button) findViewById(R.id.buttonOk);
        // Hidden until a result is shown, so the user cannot leave mid-exchange through it.
        button.setVisibility(View.GONE);


        Intent intent = getIntent();
        Uri data = intent.getData();

        SumUpClient sumUpClient = PosApplication.get().getSumUpClient(this);
        if (sumUpClient.isAuthorized()) {
            finish();
        }

        // isAuthState removes the stored state as it checks it, so a replayed or foreign redirect
        // yields no code and ends in the failure message.
        String code = sumUpClient.isAuthState(data.getQueryParameter("state")) ? data.getQueryParameter("code") : null;
        if (code != null) {
            progressBar.setVisibility(View.VISIBLE);
            label.setText(R.string.sumup_connecting);

            Activity activity = this;
            // processAuthCode calls back on its own worker thread, so view changes are posted to
            // the UI thread; a non-null token means both tokens were stored.
            sumUpClient.processAuthCode(code, x ->
                    activity.runOnUiThread(() -> {
                        if (x != null) {
                            progressBar.setVisibility(View.GONE);
                            label.setText(R.string.sumup_after_connect);

                        } else {
                            progressBar.setVisibility(View.GONE);
                            label.setText(R.string.sumup_after_connect_fail);
                        }
                        button.setVisibility(View.VISIBLE);
                    }));
        } else {
            progressBar.setVisibility(View.GONE);
            button.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            label.setText(R.string.sumup_after_connect_fail);
        }



        // The OK button is the normal way out after either outcome.
        button.setOnClickListener(v -> {
            finish();
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

    }
}
