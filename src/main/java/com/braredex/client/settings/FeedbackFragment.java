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
 * Settings screen for feedback. The survey form is in the back office, so it only explains that
 * and opens the survey page through Util.goToOffice.
 */
public class FeedbackFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_feedback, container, false);

        ((Button) root.findViewById(R.id.backOffice)).setOnClickListener(v -> {
            Util.goToOffice(getActivity(), Util.Page.survey);
        });

        return root;
    }

}
