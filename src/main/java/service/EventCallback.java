/*
 * Declares a handler that takes an event's origin, name, parameter Bundle and timestamp in
 * milliseconds.
 */
package service;

import android.os.Bundle;

public interface EventCallback {
    void handleEvent(String eventOrigin, String name, Bundle bundle, long timestampMillis);
}
