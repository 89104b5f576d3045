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

    private void run() throws Exception {
        MainActivity a = TestApp.start();
        TestApp.navigate(a, R.id.loginFragment);
        TestApp.type(a, R.id.editLoginName, "demo");
        TestApp.type(a, R.id.editPassword, "demo1234");
        TestApp.click(a, R.id.loginButton);
        long t0 = System.currentTimeMillis();
        for (int i = 0; i < 100; i++) {
            if (TestApp.destination(a) == R.id.calculatorFragment && com.braredex.client.PosApplication.get().getSettingsStorage().getApiKey() != null) break;
            TestApp.idle(); Thread.sleep(100);
        }
        System.out.println("login took " + (System.currentTimeMillis() - t0) + " dest " + a.getResources().getResourceEntryName(TestApp.destination(a)) + " key " + com.braredex.client.PosApplication.get().getSettingsStorage().getApiKey()
          + " toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        for (Thread t : Thread.getAllStackTraces().keySet()) System.out.println("thread " + t.getName() + " " + t.getState());
        TestApp.idle();
        TestApp.click(a, R.id.buttonM);
        TestApp.click(a, R.id.button1);
        TestApp.click(a, R.id.buttonReceipt);
        TestApp.click(a, R.id.create_receipt);
        t0 = System.currentTimeMillis();
        for (int i = 0; i < 100; i++) {
            stubs.backend.Store store = TestApp.backend().store();
            int n;
            synchronized (store) { n = store.companies.get(stubs.backend.Store.COMPANY_ID).receipts.size(); }
            if (n > 0) break;
            TestApp.idle(); Thread.sleep(100);
        }
        System.out.println("send took " + (System.currentTimeMillis() - t0));
    }

    @org.junit.After
    public void drain() throws Exception {
        androidx.work.WorkManager wm = androidx.work.WorkManager.getInstance(com.braredex.client.PosApplication.get());
        long t0 = System.currentTimeMillis();
        TestApp.waitFor(() -> {
            try {
                for (androidx.work.WorkInfo info : wm.getWorkInfosForUniqueWork("receiptSender").get()) {
                    if (!info.getState().isFinished()) return false;
                }
                return true;
            } catch (Exception e) { throw new AssertionError(e); }
        });
        System.out.println("drain took " + (System.currentTimeMillis() - t0));
    }

    @Test
    public void a() throws Exception { run(); }
    @Test
    public void b() throws Exception { run(); }
    @Test
    public void c() throws Exception { run(); }
}
