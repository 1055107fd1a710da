/*
 * Declares an analytics API for reading app identifiers, the maximum event age and user property
 * limits, reading and setting conditional and user properties, setting a user id or alias, and
 * logging events with a parameter Bundle.
 */
package service;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

public interface MeasurementApi {
    int getMaxUserProperties(String app_id);

    List getConditionalProperties(String app_id, String origin_id);

    String getAppName();

    String getGmpAppId();

    String getAppId();

    String getFirebaseInstanceId();

    long getMaxEventAge();

    void setConditionalProperty(Bundle params);

    void setUserId(String id);

    void setUserIdAlias(String id);

    Map getUserProperties(String origin, String event_id, boolean include_internal);

    void logEvent(String origin, String event_id, Bundle params);

    void logEventWithParams(String origin, String event_id, Bundle params);
}
