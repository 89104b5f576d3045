package com.braredex.client.settings.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.braredex.Util;
import com.braredex.client.R;

/**
 * Settings screen for users. Users and their rights are managed in the back office, so it only
 * explains that and opens the users page through Util.goToOffice.
 */
public class UserManagementFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_user_management, container, false);

        ((Button) root.findViewById(R.id.backOffice)).setOnClickListener(v -> {
            Util.goToOffice(getActivity(), Util.Page.users);
        });

        return root;
    }

}
