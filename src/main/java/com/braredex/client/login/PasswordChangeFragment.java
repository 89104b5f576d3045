/*
 * Changes the account password. The old and new passwords are sent with the stored API key through
 * changePassword. The link for a lost password opens the shared recovery dialog. The progress bar
 * shows while the request runs, but the button stays enabled.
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
import com.braredex.client.connector.ConnectorService;
import com.braredex.client.settings.SettingsStorage;
import com.google.android.material.textfield.TextInputEditText;

public class PasswordChangeFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

         View view = inflater.inflate(R.layout.fragment_password_change, container, false);
        TextView lostPassword = view.findViewById(R.id.lostPassword);
        // Reuses the recovery link from the login screen, for users who don't know the old
        // password.
        LostPasswordUtil.setUpLostPassword(getContext(), lostPassword);
        TextInputEditText oldPassword = view.findViewById(R.id.oldPassword);
        TextInputEditText newPassword = view.findViewById(R.id.newPassword);
        Button button = view.findViewById(R.id.updatePassword);
        ProgressBar pg = view.findViewById(R.id.progressBar);
        pg.setVisibility(View.GONE);
        SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();

        button.setOnClickListener((e)-> {
                // The API key is read at each tap, so it is the key stored at that moment.
                String apiKey = settingsStorage.getApiKey();
                ConnectorService connectorService = PosApplication.get().getConnectorService();
                // Neither field is checked locally: empty or equal passwords are sent, and the
                // server's answer decides.
                String oldPass = oldPassword.getText().toString();
                String newPass = newPassword.getText().toString();
                pg.setVisibility(View.VISIBLE);
                // The answer may come after the user left: toasts and navigation use the activity
                // taken here.
                FragmentActivity activity = requireActivity();
                // Success shows a toast and returns to the previous screen, unless the user has left
                // it already. Failure leaves both fields filled so the user can correct them and retry.
                connectorService.changePassword(apiKey, oldPass, newPass, () -> {
                    Toast.makeText(activity, activity.getString(R.string.password_changed), Toast.LENGTH_LONG).show();
                    pg.setVisibility(View.GONE);
                    NavController navController = Navigation.findNavController(activity, R.id.nav_host_fragment);
                    if (navController.getCurrentDestination().getId() == R.id.passwordChangeFragment) {
                        navController.popBackStack();
                    }
                }, (error) -> {
                    pg.setVisibility(View.GONE);
                    Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
                });
        });

        return view;
    }
}
