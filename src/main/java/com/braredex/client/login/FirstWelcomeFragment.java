package com.braredex.client.login;

import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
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
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;

import com.braredex.client.Init;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.settings.SettingsStorage;
import com.braredex.client.settings.company.Country;
import com.braredex.client.settings.user.DeviceId;

import org.threeten.bp.LocalDateTime;

import java.util.Currency;
import java.util.Locale;
import java.util.TimeZone;

/**
 * First screen of a device without an API key. It leads either to the login screen or straight to
 * the cash register, creating a new account for this device. The new account is stored the same
 * way as after a login.
 */
public class FirstWelcomeFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_first_welcome, container, false);
        Button loginButton = view.findViewById(R.id.loginButton);
        Button startButton = view.findViewById(R.id.startButton);
        ProgressBar pg = view.findViewById(R.id.progressBar);
        FragmentActivity activity = getActivity();
        SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();
        pg.setVisibility(View.GONE);
        loginButton.setOnClickListener((e) -> {
            NavController navController = Navigation.findNavController(activity, R.id.nav_host_fragment);
            navController.navigate(R.id.loginFragment);
        });
        startButton.setOnClickListener((e) -> {
            pg.setVisibility(View.VISIBLE);
            startButton.setEnabled(false);
            loginButton.setEnabled(false);
            DeviceId deviceId = settingsStorage.getDeviceId();
            String deviceIdBackup = Settings.Secure.getString(getContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            String deviceName = Build.MODEL + " " + Build.MANUFACTURER;
            // The new company takes the language, country and time zone of this device. The
            // currency is optional and left out when the device locale names no country.
            Locale locale = Locale.getDefault();
            Currency currency = null;
            try {
                currency = Currency.getInstance(locale);
            } catch (IllegalArgumentException ex) {
                // no currency for this locale
            }
            PosApplication.get().getConnectorService().createAccountWithDevice(deviceId, deviceIdBackup, deviceName,
                    Country.fromLocale(locale), TimeZone.getDefault(), currency, null,
                    (key, company, user, receiptCode, message) -> {
                pg.setVisibility(View.GONE);
                startButton.setEnabled(true);
                loginButton.setEnabled(true);
                // Stored like a successful login and device registration in LoginFragment.
                settingsStorage.setLastLogin(user, LocalDateTime.now());
                settingsStorage.setAuthorization(key, company, user, receiptCode);
                Init.afterStartOrLogin(activity);
                PosApplication.get().getCompanyRefresh().forceCompanyRefresh();
                if (message.isEmpty()) {
                    goToCalculator(activity);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setPositiveButton(R.string.dialog_ok, (dialog, id) -> goToCalculator(activity));
                    builder.setMessage(message);
                    AlertDialog createdDialog = builder.create();
                    createdDialog.show();
                }
            }, (error) -> {
                pg.setVisibility(View.GONE);
                startButton.setEnabled(true);
                loginButton.setEnabled(true);
                if (getContext() != null)
                    Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
            });
        });
        return view;
    }

    /**
     * Same target and pop as action_loginFragment_to_calculatorFragment: a fresh calculator
     * replaces the whole back stack.
     */
    private static void goToCalculator(FragmentActivity activity) {
        NavController navController = Navigation.findNavController(activity, R.id.nav_host_fragment);
        NavOptions navOptions = new NavOptions.Builder().setPopUpTo(R.id.calculatorFragment, true).build();
        navController.navigate(R.id.calculatorFragment, null, navOptions);
    }
}
