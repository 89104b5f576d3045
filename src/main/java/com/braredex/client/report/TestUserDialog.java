/*
 * Asks for a login name and password and checks them through the connector service before granting
 * an action that needs certain rights. A dialog is built with create, which stores the required
 * rights and an AND/OR flag in its arguments. The caller may register an OnAllowed callback and
 * then calls show. On Continue, the credentials are sent with the stored API key. If the returned
 * role and rights satisfy the requirement, the dialog closes and hands a rights bundle to the
 * callback. Otherwise a toast is shown.
 */
package com.braredex.client.report;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.connector.info.Role;
import com.braredex.client.rights.Right;
import com.braredex.client.rights.RightUtil;
import com.google.android.material.textfield.TextInputEditText;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Allow to test user, if rights match, return the user to the caller.
 */
public class TestUserDialog extends DialogFragment {

    /**
     * Holds the most recently created dialog; create dismisses it before replacing it, and
     * onDestroy clears it.
     */
    private static TestUserDialog justOneDialog;

    /**
     * Stays null until setOnAllowed is called; if still null when access is granted, the dialog
     * simply closes.
     */
    private OnAllowed onAllowed = null;

    /**
     * Varargs form that uses OR mode, meaning andCondition is false.
     */
    public static TestUserDialog create(Right... rightRequireds) {
        return create(rightRequireds, false);
    }

    /**
     * Required rights are stored as strings in the arguments bundle rather than in fields, and are
     * read back through getRightRequired and isANDCondition. Any exception from dismissing the
     * previous dialog is ignored so that creating a new one still succeeds.
     */
    public static TestUserDialog create(Right[] rightRequireds, boolean andCondition) {
        if (justOneDialog != null) {
            try {
                justOneDialog.dismiss();
            } catch (Exception e) {
                // ignore
            }
        }
        justOneDialog = new TestUserDialog();

        Bundle bundle = new Bundle();
        bundle.putStringArray("rightRequired", RightUtil.fromRights(Arrays.asList(rightRequireds)));
        bundle.putBoolean("andCondition", andCondition);
        justOneDialog.setArguments(bundle);

        return justOneDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_test_user, container);

        TextInputEditText editLoginName = view.findViewById(R.id.editLoginName);
        TextInputEditText editPassword = view.findViewById(R.id.editPassword);

        Button cont = view.findViewById(R.id.cont);
        cont.setOnClickListener(v -> {
            String apiKey = PosApplication.get().getSettingsStorage().getApiKey();
            PosApplication.get().getConnectorService().testUserCredentials(apiKey,
                    editLoginName.getText().toString(), editPassword.getText().toString(), (role, rights) -> {
                        boolean allowed = false;
                        // A role of none is always rejected, whatever rights were returned.
                        if (role != Role.none) {
                            if (!isANDCondition()) {
                                // OR mode passes the whole required set to RightUtil.testRight in
                                // a single call.
                                allowed = RightUtil.testRight(role, rights, getRightRequired().toArray(new Right[]{}));
                            } else {
                                // all rightRequired must apply
                                allowed = true;
                                // AND mode tests each right on its own and stops at the first
                                // failure. For example, with required [A, B] and a user holding
                                // only A, A passes, B fails, and allowed becomes false. An empty
                                // list leaves allowed true.
                                Iterator<Right> iterator = getRightRequired().iterator();
                                while (iterator.hasNext()) {
                                    if (!(RightUtil.testRight(role, rights, iterator.next()))) {
                                        allowed = false;
                                        break;
                                    }
                                }
                            }
                        }
                        if (allowed) {
                            // The dialog is dismissed before the callback runs, so the caller
                            // receives the rights bundle after it has closed.
                            dismiss();
                            if (this.onAllowed != null) {
                                this.onAllowed.onAllowed(RightUtil.createRightBundle(role, rights));
                            }
                        } else {
                            Toast.makeText(getContext(), getText(R.string.dialog_test_user_no_right), Toast.LENGTH_SHORT).show();
                        }
                    }, message -> {
                        // Error path of the credential check; the message supplied by the
                        // connector is shown as-is.
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    });


        });

        Button back = view.findViewById(R.id.back);
        back.setOnClickListener(v -> {
            dismiss();
        });

        return view;
    }

    public void setOnAllowed(OnAllowed onAllowed) {
        this.onAllowed = onAllowed;
    }

    public void show(FragmentActivity activity) {
        show(activity.getSupportFragmentManager(), "test_user_dialog");
    }

    private List<Right> getRightRequired() {
        // Returns an empty list when there are no arguments or no stored rights.
        List<Right> rights = Collections.emptyList();
        Bundle bundle = getArguments();
        if (bundle != null) {
            String[] rightStrings = bundle.getStringArray("rightRequired");
            if (rightStrings != null) {
                rights = RightUtil.toRights(rightStrings);
            }
        }
        return rights;
    }

    private boolean isANDCondition() {
        Bundle bundle = getArguments();
        boolean condition = false;
        if (bundle != null) {
            condition = bundle.getBoolean("andCondition", false);
        }
        return condition;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static reference only if it still points to this instance, so a newer dialog
        // made by create is not lost when an older one is destroyed later.
        if (justOneDialog == this) {
            justOneDialog = null;
        }
    }

    public interface OnAllowed {
        public void onAllowed(Bundle loggedInUserBundle);
    }

}
