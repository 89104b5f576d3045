/*
 * Changes the company email. The field is filled from the stored company, and the typed value is
 * sent with the API key through changeEmail. On success a toast is shown, the company data is
 * refreshed so that the stored email follows the change, and the email-confirmation reminder is
 * marked as shown for today. On failure the server message is shown as a toast.
 */
package com.braredex.client.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.dialog.OnceDayHelper;
import com.braredex.client.settings.SettingsStorage;

public class EmailChangeFragment extends Fragment {   @Nullable
@Override
public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_email_change, container, false);

    TextView email = view.findViewById(R.id.editEmail);
    Button send = view.findViewById(R.id.updateEmail);
    ProgressBar pg = view.findViewById(R.id.progressBar);

    pg.setVisibility(View.GONE);

    // Prefilled from the company data already stored, so it shows the old email until a refresh
    // has run.
    email.setText(PosApplication.get().getSettingsStorage().getCompany().getEmail());
    SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();
    send.setOnClickListener((e)-> {
        // The API key is read at each tap rather than when the view is created, so a key stored
        // later is still used.
        String apiKey = settingsStorage.getApiKey();
        pg.setVisibility(View.VISIBLE);
        // The answer may come after the user left: toasts and navigation use the activity taken here.
        FragmentActivity activity = requireActivity();
        PosApplication.get().getConnectorService().changeEmail(apiKey, email.getText().toString(), () -> {
            Toast.makeText(activity, activity.getString(R.string.email_changed), Toast.LENGTH_LONG).show();
            pg.setVisibility(View.GONE);
            // Refreshing the company is what updates the stored email that prefills this screen
            // next time.
            PosApplication.get().getCompanyRefresh().forceCompanyRefresh();
            PosApplication.get().getOnceDayHelper().todayShown(OnceDayHelper.Type.emailConfirm);
            NavController navController = Navigation.findNavController(activity, R.id.nav_host_fragment);
            // Success returns to the previous screen, unless the user has left it already. Failure
            // stays here with the typed email kept.
            if (navController.getCurrentDestination().getId() == R.id.emailChangeFragment) {
                navController.popBackStack();
            }
        }, (error) ->{

            pg.setVisibility(View.GONE);
            Toast.makeText(activity, error, Toast.LENGTH_LONG).show();

        });
   });
return view;
}
}
