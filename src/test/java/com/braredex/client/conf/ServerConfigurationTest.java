package com.braredex.client.conf;

import com.braredex.client.AppTestRunner;
import com.braredex.client.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.lang.reflect.Field;

@RunWith(AppTestRunner.class)
public class ServerConfigurationTest {

    @Before
    public void resetServerConfiguration() throws ReflectiveOperationException {
        Field init = ServerConfiguration.class.getDeclaredField("init");
        init.setAccessible(true);
        init.set(ServerConfiguration.getInstance(), false);
    }

    @Test
    public void loginLoadsServerConfiguration() {
        TestApp.startLoggedIn();
        TestApp.waitFor(() -> ServerConfiguration.getInstance().getServerConf().getFiscalReceiverCount() != null);
    }
}
