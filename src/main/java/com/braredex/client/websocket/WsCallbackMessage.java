/*
 * Receives each message that AppWebSocketClient decodes from a websocket text frame.
 */
package com.braredex.client.websocket;

import com.braredex.client.websocket.deserializer.Message;

public interface WsCallbackMessage {

    void onMessageReceived(Message message);
}
