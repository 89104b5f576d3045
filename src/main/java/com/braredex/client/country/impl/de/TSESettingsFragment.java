/*
 * Shows the TSE settings screen reached from the Germany settings menu entry; the fragment only
 * inflates its layout and keeps no state of its own.
 */
package com.braredex.client.country.impl.de;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.braredex.client.R;

public class TSESettingsFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tse_settings, container, false);
    }
}
