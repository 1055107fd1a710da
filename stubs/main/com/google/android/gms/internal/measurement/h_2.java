package com.google.android.gms.internal.measurement;

import android.os.Bundle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import service.EventListener;

/**
 * Stand-in for the measurement SDK's client behind AppMeasurementSdk. There is no measurement
 * service here: p hands each event to the registered listeners, r keeps user properties.
 */
public class h_2 {
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, Object> userProperties = new HashMap<>();

    public void p(String origin, String name, Bundle params) {
        long now = System.currentTimeMillis();
        for (EventListener listener : listeners) {
            listener.handleEvent(origin, name, params, now);
        }
    }

    public synchronized void r(String origin, String name, Object value) {
        userProperties.put(name, value);
    }

    public void i(EventListener listener) {
        listeners.add(listener);
    }
}
