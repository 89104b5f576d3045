package com.braredex.client.selector;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.R;
import com.braredex.client.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class SelectorTest {

    @Test
    public void probe() {
        MainActivity activity = TestApp.startLoggedIn();
        View sel = selector(activity);
        RecyclerView rv = sel.findViewById(R.id.variableGridMain);
        System.out.println("RV children " + rv.getChildCount() + " items " + rv.getAdapter().getItemCount());
        for (int i = 0; i < rv.getChildCount(); i++) {
            View c = rv.getChildAt(i);
            TextView n = c.findViewById(R.id.custom_variable_note);
            System.out.println("TILE " + (n != null ? n.getText() : c));
        }
    }

    private static View selector(MainActivity activity) {
        for (Fragment f : TestApp.fragment(activity).getChildFragmentManager().getFragments()) {
            if (f instanceof SelectorFragment) {
                return f.getView();
            }
        }
        throw new AssertionError("no selector");
    }
}
