/*
 * Declares the same handler signature as EventCallback; EventLogger's AppEventListener extends
 * this one.
 */
package service;

import android.os.Bundle;

public interface EventListener {
    void handleEvent(String eventOrigin, String name, Bundle bundle, long timestampMillis);
}
