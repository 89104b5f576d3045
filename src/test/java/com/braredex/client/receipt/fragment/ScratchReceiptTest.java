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

    static MainActivity dlogin() { try { return login(); } catch (Exception e) { throw new RuntimeException(e); } }
    private static MainActivity login() throws Exception {
        MainActivity a = TestApp.start();
        TestApp.navigate(a, R.id.loginFragment);
        TestApp.type(a, R.id.editLoginName, "demo");
        TestApp.type(a, R.id.editPassword, "demo1234");
        TestApp.click(a, R.id.loginButton);
        long t0 = System.currentTimeMillis();
        for (int i = 0; i < 150; i++) {
            if (TestApp.destination(a) == R.id.calculatorFragment && com.braredex.client.PosApplication.get().getSettingsStorage().getApiKey() != null) break;
            TestApp.idle(); Thread.sleep(100);
            if (i == 100) {
                for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                    StringBuilder sb = new StringBuilder();
                    for (StackTraceElement el : e.getValue()) sb.append("\n   ").append(el);
                    String st = sb.toString();
                    if (st.contains("braredex") || st.contains("volley") || st.contains("stubs") || e.getKey().getName().equals("main"))
                        System.out.println("THREAD " + e.getKey().getName() + st);
                }
            }
        }
        System.out.println("login took " + (System.currentTimeMillis() - t0) + " dest " + a.getResources().getResourceEntryName(TestApp.destination(a)) + " key " + com.braredex.client.PosApplication.get().getSettingsStorage().getApiKey()
          + " toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        return a;
    }

    @Test
    public void a() throws Exception {
        MainActivity a = login();
        TestApp.click(a, R.id.buttonM);
        TestApp.click(a, R.id.button1);
        TestApp.click(a, R.id.buttonReceipt);
        TestApp.click(a, R.id.create_receipt);
        TestApp.menu(a, R.id.menu_add_note);
        ((android.widget.EditText) ((android.view.ViewGroup) ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.custom)).getChildAt(0)).setText("x");
        TestApp.dialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        Thread.sleep(2000);
        TestApp.idle();
    }
    @Test
    public void b() throws Exception { login(); }
}
