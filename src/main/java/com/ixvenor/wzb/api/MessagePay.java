package com.ixvenor.wzb.api;

/**
 * EventBus event of a payment: "success" starts polling the order status.
 */
public class MessagePay {
    public String type;
}
