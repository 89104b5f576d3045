/*
 * Checks how the server link provider moves through its servers on errors. Each markError on the
 * current link makes the next server current, so two errors reach the third one. After a
 * successful login there, one more error returns to the first.
 */
package com.braredex.client.connector;

import static org.junit.Assert.assertEquals;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.PosApplication;
import com.braredex.client.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class ServerLinkProviderTest {

    /** After errors on the primary and secondary servers the app logs in through the tertiary one (pinned cert). */
    @Test
    public void errorsMoveToNextServerAndWrapAround() {
        MainActivity activity = TestApp.start();
        ServerLinkProvider links = PosApplication.get().getServerLinkProvider();
        // Each call marks whichever link is current, so these two calls hit the first and then the
        // second server.
        links.markError(links.getServerLink());
        links.markError(links.getServerLink());
        assertEquals("https://epos.partner-host.example", links.getServerLink().getApiServer());

        TestApp.logInWaitingForCalculator(activity);

        links.markError(links.getServerLink());
        assertEquals("https://api.pos-vendor.example", links.getServerLink().getApiServer());
    }
}
