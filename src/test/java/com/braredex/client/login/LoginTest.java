package com.braredex.client.login;

import static org.junit.Assert.assertEquals;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class LoginTest {

    @Test
    public void logsInAndLoadsCompany() {
        MainActivity activity = TestApp.startLoggedIn();
        assertEquals(R.id.calculatorFragment, TestApp.destination(activity));
        TestApp.waitFor(() -> PosApplication.get().getSettingsStorage().getCompany().getItems().size() == 9);
    }
}
