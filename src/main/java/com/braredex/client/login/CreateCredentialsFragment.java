/*
 * Lets the user turn the current account into named credentials: a login name, a password and an
 * email are sent with the stored API key through the connector's activate call. On success the
 * company data is refreshed, a registration event is logged, the app moves on to the calculator
 * screen and a welcome dialog shows the email. On failure an error dialog shows the server
 * message. While a request is pending, the progress bar is visible and the send button is
 * disabled.
 */
package com.braredex.client.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.braredex.client.HideKeyboard;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.dialog.OnceDayHelper;
import com.braredex.client.fb.FacebookClient;
import com.google.android.material.textfield.TextInputEditText;

public class CreateCredentialsFragment extends Fragment {


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_credentials, container, false);
        Button send = view.findViewById(R.id.newCredentials);
        ProgressBar pg = view.findViewById(R.id.progressBar);
        TextInputEditText loginName = view.findViewById(R.id.editLoginName);
        TextInputEditText password = view.findViewById(R.id.editPassword);
        TextInputEditText editEmail = view.findViewById(R.id.editEmail);

        FragmentActivity activity = getActivity();
        // Opening this screen marks both the activation reminder and the email-confirmation
        // reminder as shown for today.
        PosApplication.get().getOnceDayHelper().todayShown(OnceDayHelper.Type.activation);
        PosApplication.get().getOnceDayHelper().todayShown(OnceDayHelper.Type.emailConfirm);

        pg.setVisibility(View.GONE);


        // The button stays disabled until one of the two callbacks runs, and both of them
        // re-enable it, so a second tap cannot send another request while one is pending.
        send.setOnClickListener((e ) -> {
            HideKeyboard.hideKeyboard(getActivity());
            String apiKey = PosApplication.get().getSettingsStorage().getApiKey();
            String account = loginName.getText().toString();
            String pass = password.getText().toString();
            String email = editEmail.getText().toString();
            pg.setVisibility(View.VISIBLE);
            send.setEnabled(false);
            // The typed fields are sent as they are, with no local check, so empty fields go out
            // as empty strings and any rejection comes back through the error callback.
            PosApplication.get().getConnectorService().activate(apiKey, account, pass, email, ()->{
                pg.setVisibility(View.GONE);
                send.setEnabled(true);
                final Toast toast = Toast.makeText(activity, R.string.succes_stored, Toast.LENGTH_LONG);
                toast.show();
                 PosApplication.get().getCompanyRefresh().forceCompanyRefresh();
                FacebookClient.logRegistrationEvent(activity);
                NavController navController = Navigation.findNavController(activity, R.id.nav_host_fragment);
                // A user who has left this screen stays where they are.
                if (navController.getCurrentDestination().getId() == R.id.createCredentialsFragment) {
                    navController.navigate(R.id.action_createCredentialsFragment_to_calculatorFragment,null);
                }
                // The welcome dialog is built on the activity rather than on the fragment, so it
                // stays open over the calculator screen after the navigation above. Its message
                // puts the typed email into the welcome_activate text.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(activity.getResources().getString(R.string.welcome_activate, email));
                builder.setPositiveButton("OK", (dialog, id)  ->{

                });

                builder.show();
            }, (String error)-> {
                // The typed fields keep their text, so the user can correct them and send again.
                pg.setVisibility(View.GONE);
                send.setEnabled(true);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(error);
                builder.setPositiveButton("OK", (dialog, id) -> {

                });


                builder.show();
            } );
        });


        return view;
    }
}
