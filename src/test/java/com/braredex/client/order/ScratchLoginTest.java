package com.braredex.client.order;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class ScratchLoginTest {

    void run(int n) {
        MainActivity a = TestApp.start();
        TestApp.navigate(a, R.id.loginFragment);
        TestApp.type(a, R.id.editLoginName, "demo");
        TestApp.type(a, R.id.editPassword, "demo1234");
        TestApp.click(a, R.id.loginButton);
        try {
            TestApp.waitFor(() -> TestApp.destination(a) == R.id.calculatorFragment
                && PosApplication.get().getSettingsStorage().getApiKey() != null);
            System.out.println("LOGIN OK " + n);
            TestApp.drawer(a, R.id.menu_orders);
            TestApp.waitFor(() -> true);
        } catch (AssertionError e) {
            System.out.println("LOGIN FAIL " + n + " dest=" + a.getResources().getResourceEntryName(TestApp.destination(a))
                + " key=" + PosApplication.get().getSettingsStorage().getApiKey() + " toast=" + ShadowToast.getTextOfLatestToast());
            android.app.Dialog d = ShadowDialog.getLatestDialog();
            if (d != null) { dump(d.getWindow().getDecorView(), "D "); }
            dump(a.getWindow().getDecorView(), "");
            throw e;
        }
    }

    static void dump(View v, String ind) {
        if (v.getVisibility() != View.VISIBLE) return;
        String text = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
        String id = "";
        try { id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : ""; } catch (Exception e) { }
        if (!id.isEmpty() || !text.isEmpty()) System.out.println(ind + v.getClass().getSimpleName() + " " + id + text);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + " ");
    }

    @Test public void a() { run(1); }
    @Test public void b() { run(2); }
    @Test public void c() { run(3); }
    @Test public void d() { run(4); }
}
