/*
 * Stand-in for the mini-program host SDK (a whole host program that no registry serves). It runs no
 * mini-program: it remembers what was opened and what was sent to it, and keeps the registered event
 * callback so the host side (a test, the start) can deliver a mini-program's event with receive().
 */
package io.dcloud.feature.sdk;

import android.content.Context;

import io.dcloud.feature.sdk.Interface.IOnUniMPEventCallBack;
import io.dcloud.feature.sdk.Interface.IUniMP;
import io.dcloud.feature.unimp.DCUniMPJSCallback;
import io.dcloud.feature.unimp.config.UniMPOpenConfiguration;

import java.util.ArrayList;
import java.util.List;

public class DCUniMPSDK {
    private static final DCUniMPSDK INSTANCE = new DCUniMPSDK();
    private IOnUniMPEventCallBack callback;
    private OpenedUniMP current;

    public static DCUniMPSDK getInstance() {
        return INSTANCE;
    }

    public IUniMP openUniMP(Context context, String appId, UniMPOpenConfiguration configuration) {
        current = new OpenedUniMP(appId, configuration);
        return current;
    }

    public void setOnUniMPEventCallBack(IOnUniMPEventCallBack callback) {
        this.callback = callback;
    }

    /** The mini-program opened last, or null. */
    public OpenedUniMP current() {
        return current;
    }

    /** The mini-program side: sends event to the app, as a mini-program would. */
    public void receive(String event, Object data, DCUniMPJSCallback jsCallback) {
        callback.onUniMPEventReceive(current == null ? null : current.appId, event, data, jsCallback);
    }

    public static class OpenedUniMP implements IUniMP {
        public final String appId;
        public final UniMPOpenConfiguration configuration;
        public final List<String> events = new ArrayList<>();
        public final List<Object> eventData = new ArrayList<>();
        public boolean closed;

        OpenedUniMP(String appId, UniMPOpenConfiguration configuration) {
            this.appId = appId;
            this.configuration = configuration;
        }

        @Override
        public boolean sendUniMPEvent(String event, Object data) {
            events.add(event);
            eventData.add(data);
            return !closed;
        }

        @Override
        public boolean closeUniMP() {
            closed = true;
            return true;
        }
    }
}
