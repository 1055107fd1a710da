/*
 * Passes each analytics call straight through to the h_2 object given at construction: event
 * logging with an origin, name and parameter Bundle, user property updates, and listener
 * registration. No checks, buffering or other state are added on top.
 */
package analytics;

import service.EventListener;

import android.os.Bundle;

import com.google.android.gms.internal.measurement.h_2;

public class EventLogger {
    private final h_2 delegate;

    public EventLogger(h_2 delegate) {
        this.delegate = delegate;
    }

    public void logEvent(String origin, String name, Bundle params) {
        this.delegate.p(origin, name, params);
    }

    public void setUserProperty(String origin, String name, Object value) {
        this.delegate.r(origin, name, value);
    }

    public void registerListener(AppEventListener listener) {
        this.delegate.i(listener);
    }

    public interface AppEventListener extends EventListener {
    }
}
