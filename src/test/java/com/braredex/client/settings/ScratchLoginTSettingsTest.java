package com.braredex.client.settings;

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
public class ScratchLoginTSettingsTest {
    private void once() {
        if (System.getProperty("ka") == null) { System.setProperty("http.keepAlive", "false"); }
        MainActivity activity = TestApp.start();
        TestApp.navigate(activity, R.id.loginFragment);
        TestApp.type(activity, R.id.editLoginName, "demo");
        TestApp.type(activity, R.id.editPassword, "demo1234");
        TestApp.click(activity, R.id.loginButton);
        try {
            TestApp.waitFor(() -> TestApp.destination(activity) == R.id.calculatorFragment
                    && PosApplication.get().getSettingsStorage().getApiKey() != null);
            System.out.println("LOGIN OK");
        } catch (AssertionError e) {
            System.out.println("LOGIN FAIL dest=" + activity.getResources().getResourceEntryName(TestApp.destination(activity))
                + " key=" + PosApplication.get().getSettingsStorage().getApiKey()
                + " toast=" + ShadowToast.getTextOfLatestToast() + " dialog=" + msg());
            throw e;
        }
    }
    private static String msg() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        if (d == null) return null;
        android.widget.TextView t = d.findViewById(android.R.id.message);
        return t == null ? d.toString() : t.getText().toString();
    }
    @Test public void a() { once(); }
    @Test public void b() { once(); }
    @Test public void c() { once(); }
    @Test public void d() { once(); }
    @Test public void e() { once(); }
    @Test public void f() { once(); }
    @Test public void g() { once(); }
    @Test public void h() { once(); }
}
