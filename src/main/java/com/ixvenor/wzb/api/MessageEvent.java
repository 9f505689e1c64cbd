package com.ixvenor.wzb.api;

/**
 * EventBus event: "tab" (position selects a tab), "upload", "logout".
 */
public class MessageEvent {
    public String type;
    public int position;

    public static MessageEvent getInstance(String type, int position) {
        MessageEvent event = new MessageEvent();
        event.type = type;
        event.position = position;
        return event;
    }
}
