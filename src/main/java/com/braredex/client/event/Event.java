package com.braredex.client.event;

import com.braredex.client.websocket.deserializer.Message;

/**
 * EventBus message. Besides its type it carries at most one of a text (data) or a websocket
 * message; the other one stays null.
 */
public class Event {
    private final EventType eventType;
    private final String data;
    private final Message message;

    public Event(EventType eventType) {
        this(eventType, null, null);
    }

    public Event(EventType eventType, String data) {
        this(eventType, data, null);
    }

    public Event(EventType eventType, Message message) {
        this(eventType, null, message);
    }

    private Event(EventType eventType, String data, Message message) {
        this.eventType = eventType;
        this.data = data;
        this.message = message;
    }

    public EventType getEventType() {
        return eventType;
    }

    public String getData() {
        return data;
    }

    public Message getMessage() {
        return message;
    }
}
