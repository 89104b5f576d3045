/*
 * Login screen with two paths that end the same way. The password path calls login, then registers
 * this device using the API key that login returns. The simple-login path registers the device
 * without an API key, for a user listed in simple-login storage. Both paths store the registration
 * result as the last login and as the authorization, rerun app initialisation, refresh the company
 * and then go to the calculator. If the server sends a message, it is shown first and navigation
 * waits for OK. Failures appear as toasts, or for a failed login as a dialog that offers password
 * recovery.
 */
package com.braredex.client.login;

import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.braredex.client.Edition;
import com.braredex.client.HideKeyboard;
import com.braredex.client.Init;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.connector.info.user.User;
import com.braredex.client.settings.SettingsStorage;
import com.braredex.client.settings.simplelogin.SimpleLoginInfo;
import com.braredex.client.settings.simplelogin.SimpleLoginLayout;
import com.braredex.client.settings.user.DeviceId;
import com.google.android.material.textfield.TextInputEditText;

import org.threeten.bp.LocalDateTime;

public class LoginFragment extends Fragment {


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        LinearLayout layout = view.findViewById(R.id.simpleLoginList);
        Button loginButton = view.findViewById(R.id.loginButton);
        ProgressBar pg = view.findViewById(R.id.progressBar);
        TextInputEditText loginName = view.findViewById(R.id.editLoginName);
        TextInputEditText password = view.findViewById(R.id.editPassword);
        String lastUserName = PosApplication.get().getSettingsStorage().getLastUserName();
        // The last user name is prefilled, so a returning user only types the password.
        loginName.setText(lastUserName);
        TextView lostPassword = view.findViewById(R.id.lostPassword);
        LostPasswordUtil.setUpLostPassword(getContext(), lostPassword);
        // The activity is captured once, here, and the callbacks below use it for navigation and
        // dialogs.
        FragmentActivity activity = getActivity();
        SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();
        pg.setVisibility(View.GONE);
        loginButton.setOnClickListener((e) -> {
            HideKeyboard.hideKeyboard(activity);
            String account = loginName.getText().toString();
            String pass = password.getText().toString();
            pg.setVisibility(View.VISIBLE);
            // The button is not re-enabled when login succeeds, only when registerDevice answers
            // or login fails, so it stays disabled across both requests.
            loginButton.setEnabled(false);
            // Only apiKey is used from the login answer; the key, company and user that get stored
            // come from registerDevice.
            PosApplication.get().getConnectorService().login(account, pass, (apiKey, companyId, userId, isAdmin) -> {
                DeviceId deviceId = settingsStorage.getDeviceId();
                // Along with the stored DeviceId, the platform ANDROID_ID is sent as a backup
                // identifier.
                String deviceIdBackup = Settings.Secure.getString(activity.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                // Model first, then manufacturer: model X and maker Y give "X Y".
                String deviceName = Build.MODEL + " " + Build.MANUFACTURER;
                // The memory value is the fixed text "500" and is not measured.
                String memoryString = Integer.toString(500);
                PosApplication.get().getConnectorService().registerDevice(apiKey, deviceId, deviceIdBackup, deviceName, memoryString, Edition.getEdition(),
                        (key, company, user, receiptCode, message) -> {
                    pg.setVisibility(View.GONE);
                    loginButton.setEnabled(true);
                    // Last login is stored before authorization.
                    PosApplication.get().getSettingsStorage().setLastLogin(user, LocalDateTime.now());
                    PosApplication.get().getSettingsStorage().setAuthorization(key, company, user, receiptCode);
                    // Runs after setAuthorization, so initialisation happens with the new
                    // authorization already stored.
                    Init.afterStartOrLogin(getActivity());
                    PosApplication.get().getCompanyRefresh().forceCompanyRefresh();
                    // An empty message goes straight to the calculator. Otherwise navigation
                    // happens only from the OK button, so dismissing the dialog another way
                    // (AlertDialog is cancelable by default) leaves the user on this screen.
                    if (message.isEmpty()) {
                        NavController navController = Navigation.findNavController(activity, R.id.nav_host_fragment);
                        navController.navigate(R.id.action_loginFragment_to_calculatorFragment, null);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setPositiveButton(R.string.dialog_ok, (dialog, id) -> {
                            NavController navController = Navigation.findNavController(activity, R.id.nav_host_fragment);
                            navController.navigate(R.id.action_loginFragment_to_calculatorFragment, null);
                        });
                        builder.setMessage(message);
                        AlertDialog createdDialog = builder.create();
                        createdDialog.show();
                    }
                }, (error) -> {
                    // The check guards against the fragment having been detached before the answer
                    // arrived.
                    pg.setVisibility(View.GONE);
                    loginButton.setEnabled(true);
                    if (getContext() != null)
                        Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
                });

            }, (error) -> {
                // Two buttons: OK closes the dialog, and the second opens the password-recovery
                // dialog using the context read at click time.
                pg.setVisibility(View.GONE);
                loginButton.setEnabled(true);
                if (getContext() != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(error);
                    builder.setNegativeButton(R.string.ok, (dialog, id) ->
                            dialog.cancel());
                    builder.setPositiveButton(R.string.lost_password_question, (dialog, id) -> {
                        dialog.cancel();
                        LostPasswordUtil.showLostPasswordDialog(getContext());
                    });
                    builder.show();
                }
            });
        });
        // This path takes the device id from simple-login storage, not from SettingsStorage as the
        // password path does.
        DeviceId deviceId = PosApplication.get().getSimpleLoginStorage().getDeviceId();
        // One row is added for each allowed user of each stored entry. A user listed under two
        // entries gets two rows, each bound to its own entry's company id.
        for (SimpleLoginInfo simpleLoginInfo : PosApplication.get().getSimpleLoginStorage().getUserList()) {
            for (User user : simpleLoginInfo.getAllowedUsers()) {
                SimpleLoginLayout sl = new SimpleLoginLayout(getContext());
                layout.addView(sl);
                sl.setLoginName(user.getUserName());
                sl.setOnClickListener((e) -> {
                    // Unlike the password path, nothing is disabled here, so tapping again sends
                    // another registration.
                    pg.setVisibility(View.VISIBLE);
                    String memoryString = Integer.toString(500);
                    // No password, API key, backup id or device name is sent: only the entry's
                    // company id, the device id, the user id, the memory value and the edition.
                    PosApplication.get().getConnectorService().registerDeviceNoApiKey(simpleLoginInfo.getCompanyId(), deviceId, user.getUserId(), memoryString, Edition.getEdition(),
                            (key, company, user1, receiptCode, message) -> {
                                pg.setVisibility(View.GONE);
                                // Same order as the password path: last login, then authorization,
                                // then initialisation and company refresh.
                                PosApplication.get().getSettingsStorage().setLastLogin(user1, LocalDateTime.now());
                                PosApplication.get().getSettingsStorage().setAuthorization(key, company, user1, receiptCode);
                                Init.afterStartOrLogin(getActivity());
                                PosApplication.get().getCompanyRefresh().forceCompanyRefresh();
                                if (message.isEmpty()) {
                                    NavController navController = Navigation.findNavController(activity, R.id.nav_host_fragment);
                                    navController.navigate(R.id.action_loginFragment_to_calculatorFragment, null);
                                } else {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                    builder.setPositiveButton(R.string.dialog_ok, (dialog, id) -> {
                                        NavController navController = Navigation.findNavController(activity, R.id.nav_host_fragment);
                                        navController.navigate(R.id.action_loginFragment_to_calculatorFragment, null);
                                    });
                                    builder.setMessage(message);
                                    AlertDialog createdDialog = builder.create();
                                    createdDialog.show();
                                }
                            }, (error) -> {
                                pg.setVisibility(View.GONE);
                                if (getContext() != null) {
                                    Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
                                }
                            });
                });
            }
        }
        return view;
    }
}
