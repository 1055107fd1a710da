/*
 * Declares the remote measurement service as a Binder interface: logging events, reading and
 * changing user and conditional properties, registering an app, resetting analytics data, setting
 * default event parameters and consent, and serializing an event to bytes. MeasurementServiceStub
 * decodes incoming transactions into calls on these methods. Each parameter list therefore fixes
 * the order in which a transaction's arguments are read.
 */
package service;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.measurement.internal.C4;
import com.google.android.gms.measurement.internal.m4;
import com.google.android.gms.measurement.internal.p_2;
import com.google.android.gms.measurement.internal.t4;

import java.util.List;

public interface MeasurementService extends IInterface {
    /**
     * The returned array is written to the reply as a byte array for transaction 9.
     */
    byte[] serializeEvent(p_2 p2, String s) throws RemoteException;

    void logTimedEvent(long l, String s, String s2, String s3) throws RemoteException;

    void resetAnalyticsData(t4 t4) throws RemoteException;

    List getConditionalProperties(String s, String s2, String s3) throws RemoteException;

    List getConditionalPropertiesForApp(String s, String s2, t4 t4) throws RemoteException;

    List getUserProperties(String s, String s2, boolean b, t4 t4) throws RemoteException;

    List getAllUserProperties(t4 t4, boolean b);

    void addConditionalUserProperty(C4 c4, t4 t4) throws RemoteException;

    void registerApp(t4 t4) throws RemoteException;

    void removeConditionalUserProperty(C4 c4) throws RemoteException;

    void logEvent(p_2 p2, t4 t4) throws RemoteException;

    void logEventFromOrigin(p_2 p2, String origin, String packageName) throws RemoteException;

    void setDefaultEventParameters(t4 t4) throws RemoteException;

    List getUserPropertiesByOrigin(String s, String s2, String s3, boolean b) throws RemoteException;

    String getAppInstanceId(t4 t4) throws RemoteException;

    void setConsentSettings(Bundle bundle, t4 t4) throws RemoteException;

    void setUserProperty(m4 m4, t4 t4) throws RemoteException;
}
