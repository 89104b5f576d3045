/*
 * Checks that logging in fills the server configuration singleton, and that logging out and then
 * in to a different company loads that company's values. The same instance lives on from test to
 * test, so a @Before hook first sets its private init flag back to false by reflection. Both tests
 * then poll the configuration until a field that login fills is no longer null.
 */
package com.braredex.client.conf;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.R;
import com.braredex.client.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.lang.reflect.Field;

import stubs.backend.Store;

@RunWith(AppTestRunner.class)
public class ServerConfigurationTest {

    @Before
    public void resetServerConfiguration() throws ReflectiveOperationException {
        // getDeclaredField throws NoSuchFieldException, a ReflectiveOperationException, if the
        // field is renamed, so the hook fails the test rather than silently skipping the reset.
        Field init = ServerConfiguration.class.getDeclaredField("init");
        init.setAccessible(true);
        init.set(ServerConfiguration.getInstance(), false);
    }

    @Test
    public void loginLoadsServerConfiguration() {
        TestApp.startLoggedIn();
        TestApp.waitFor(() -> ServerConfiguration.getInstance().getServerConf().getFiscalReceiverCount() != null);
    }

    @Test
    public void loginToAnotherCompanyLoadsItsServerConfiguration() {
        MainActivity activity = TestApp.startLoggedIn();
        TestApp.waitFor(() -> ServerConfiguration.getInstance().getServerConf().getFiscalReceiverCount() != null);
        // Logout goes through a confirmation dialog. After the login screen appears, a second
        // dialog shown there must also be continued before logging in again.
        TestApp.drawer(activity, R.id.menu_logout);
        TestApp.tapInTopShownDialog(R.id.cont);
        TestApp.waitFor(() -> TestApp.destination(activity) == R.id.loginFragment);
        TestApp.tapInTopShownDialog(R.id.cont);

        TestApp.logInWaitingForApiKey(activity, "demoeet", Store.ADMIN_PASSWORD);
        TestApp.waitFor(() -> ServerConfiguration.getInstance().getServerConf().getFiscalFrom() != null);
    }
}
