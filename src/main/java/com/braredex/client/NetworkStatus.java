/*
 * Tracks one network-problem flag shared by the app. It posts a bus event only when the flag
 * flips, and reports failing server links to the link provider.
 */
package com.braredex.client;

import android.content.Context;

import com.braredex.client.connector.ServerLink;
import com.braredex.client.connector.ServerLinkProvider;
import com.braredex.client.event.Event;
import com.braredex.client.event.EventType;

import org.greenrobot.eventbus.EventBus;

public class NetworkStatus {
    private final Context context;
    private final ServerLinkProvider serverLinkProvider;
    /**
     * Starts false, so the first report of a problem counts as a change and is broadcast.
     */
    private boolean problem = false;

    public NetworkStatus(Context context, ServerLinkProvider serverLinkProvider) {
        this.context = context;
        this.serverLinkProvider = serverLinkProvider;
    }

    public boolean isProblem() {
        return problem;
    }

    public void markProblem(boolean problem, ServerLink serverLink) {
        boolean currentProblemState = this.problem;
        this.problem = problem;
        if (currentProblemState != problem) {
            sendBroadCast();
        }

        if (problem && serverLink != null) {
            serverLinkProvider.markError(serverLink);
        }
    }

    /**
     * Subscribers get only the event type; they must call isProblem() to read the new state.
     */
    private void sendBroadCast() {
        EventBus.getDefault().post(new Event(EventType.networkStatusChanged));
    }

    public String getGeneralErrorMessage() {
        return context.getResources().getString(R.string.error_network);
    }
}
