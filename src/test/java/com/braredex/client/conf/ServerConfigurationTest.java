package com.braredex.client.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        ServerConf conf = ServerConfiguration.getInstance().getServerConf();
        assertTrue(conf.isWebSocket());
        assertEquals(Integer.valueOf(5), conf.getFiscalReceiverCount());
        assertEquals(Integer.valueOf(2000), conf.getFiscalReceiverIncrementWait());
        assertEquals(Integer.valueOf(1000), conf.getFiscalReceiverBaseWait());
    }
}
