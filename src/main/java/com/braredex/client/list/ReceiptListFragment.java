/*
 * Hosts the receipt search field and passes what the user types to the activity-scoped SearchModel
 * once typing pauses. Each text change cancels the pending update and schedules a new one 500 ms
 * later, so a burst of keystrokes produces a single model update with the final text.
 */
package com.braredex.client.list;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.braredex.client.R;
import com.braredex.client.search.SearchModel;

import java.util.Objects;

public class ReceiptListFragment extends Fragment {

    /**
     * Kept as a field so the delayed runnable can read the text as it stands when it fires.
     */
    TextView findText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_receipt_list, container, false);

        findText = rootView.findViewById(R.id.findText);
        if (getActivity() != null) {
            // Scoping the model to the activity lets the inner list fragment observe the same
            // search text.
            SearchModel model = new ViewModelProvider(getActivity()).get(SearchModel.class);
            Runnable finishTyping = () -> model.setFindText(findText.getText().toString());
            // The no-argument Handler binds to the looper of the thread calling onCreateView,
            // which is the main thread, so the update runs there.
            Handler searchHandler = new Handler();
            findText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // not used
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // No update is scheduled when the text already equals the model's value, for
                    // example when the field is restored to the current search.
                    if (!Objects.equals(model.getFindText().getValue(), s.toString())) {
                        // Removing the pending runnable restarts the 500 ms wait, so typing "abc"
                        // quickly sends only "abc".
                        searchHandler.removeCallbacks(finishTyping);
                        searchHandler.postDelayed(finishTyping, 500);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // not used
                }
            });
        }

        return rootView;
    }

}
