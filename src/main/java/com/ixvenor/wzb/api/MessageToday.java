/*
 * Carries a type string plus either a number or a text payload between EventBus posters and
 * subscribers.
 */
package com.ixvenor.wzb.api;

/**
 * EventBus event for the mini-program and the task tab: "closeAd", "finishPay", "finishUpload", ...
 */
public class MessageToday {
    public String type;
    public String data;
    public int position;

    /**
     * Leaves data null. RewardVideoAd sends the ad type through this position.
     */
    public static MessageToday getInstance(String type, int position) {
        MessageToday message = new MessageToday();
        message.type = type;
        message.position = position;
        return message;
    }

    /**
     * Leaves position at 0.
     */
    public static MessageToday getInstance(String type, String data) {
        MessageToday message = new MessageToday();
        message.type = type;
        message.data = data;
        return message;
    }
}
