package com.braredex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

@RunWith(AppTestRunner.class)
public class AppStartTest {

    @Test
    public void startsToWelcomeScreenWithoutApiKey() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertNotNull(PosApplication.get().getConnectorService());
        NavController nav = Navigation.findNavController(controller.get(), R.id.nav_host_fragment);
        assertEquals(R.id.firstWelcome, nav.getCurrentDestination().getId());
    }
}
