package com.braredex.client.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.braredex.Util;
import com.braredex.client.R;

/**
 * Settings screen for the API. Keys and the API description are in the back office, so it only
 * explains that and opens the API page through Util.goToOffice.
 */
public class ApiInfoFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_api_info, container, false);

        ((Button) root.findViewById(R.id.backOffice)).setOnClickListener(v -> {
            Util.goToOffice(getActivity(), Util.Page.api);
        });

        return root;
    }

}
