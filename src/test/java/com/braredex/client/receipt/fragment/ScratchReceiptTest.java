package com.braredex.client.receipt.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.R;
import com.braredex.client.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class ScratchReceiptTest {

    static void dump(MainActivity a, String title) {
        System.out.println("==== " + title + " dest=" + a.getResources().getResourceEntryName(TestApp.destination(a)));
        dumpView(a.getWindow().getDecorView(), "");
        System.out.println("dialog: " + ShadowDialog.getLatestDialog());
        System.out.println("fragments: " + a.getSupportFragmentManager().getFragments());
    }

    static void dumpView(View v, String ind) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = v.getId() > 0 ? safe(v) : "";
        String text = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
        if (!id.isEmpty() || !text.isEmpty()) System.out.println(ind + v.getClass().getSimpleName() + " " + id + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dumpView(g.getChildAt(i), ind + " ");
        }
    }

    static String safe(View v) {
        try { return v.getResources().getResourceEntryName(v.getId()); } catch (Exception e) { return "#" + v.getId(); }
    }

    @Test
    public void explore() {
        MainActivity a = TestApp.startLoggedIn();
        TestApp.click(a, R.id.buttonM);
        TestApp.click(a, R.id.button1);
        TestApp.click(a, R.id.buttonReceipt);
        dump(a, "after receipt key");
        TestApp.click(a, R.id.create_receipt);
        dump(a, "after create");
    }
}
