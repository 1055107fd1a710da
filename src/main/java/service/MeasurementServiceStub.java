/*
 * Decodes incoming measurement-service transactions and dispatches them to the abstract
 * MeasurementService methods that a subclass supplies. M picks a method by transaction code and
 * reads that method's arguments from the parcel in parameter order. For methods that return data,
 * it writes a no-exception marker followed by the result into the reply. The constructor hands the
 * interface descriptor string to the X_2 superclass.
 */
package service;

import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.measurement.X_2;
import com.google.android.gms.internal.measurement.w_2;
import com.google.android.gms.measurement.internal.C4;
import com.google.android.gms.measurement.internal.m4;
import com.google.android.gms.measurement.internal.p_2;
import com.google.android.gms.measurement.internal.t4;

import java.util.List;

public abstract class MeasurementServiceStub extends X_2 implements MeasurementService{

    public MeasurementServiceStub(){
        super("com.google.android.gms.measurement.internal.IMeasurementService");
    }

    @Override
    protected final boolean M(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
        // Codes 1, 2, 4 to 7 and 9 to 19 are handled; 3, 8 and any other code fall to the default
        // branch. Each case reads its arguments in the order the sending side wrote them, so
        // reordering the reads would hand values to the wrong parameters.
        switch (code) {
            case 1:
                logEvent((p_2) w_2.a(parcel, p_2.CREATOR), (t4) w_2.a(parcel, t4.CREATOR));
                break;
            case 2:
                setUserProperty((m4) w_2.a(parcel, m4.CREATOR), (t4) w_2.a(parcel, t4.CREATOR));
                break;
            case 4:
                registerApp((t4) w_2.a(parcel, t4.CREATOR));
                break;
            case 5:
                logEventFromOrigin((p_2) w_2.a(parcel, p_2.CREATOR), parcel.readString(), parcel.readString());
                break;
            case 6:
                setDefaultEventParameters((t4) w_2.a(parcel, t4.CREATOR));
                break;
            case 7:
                // The t4 parcelable is read before the boolean, matching the parameter order of
                // getAllUserProperties. The m4 list goes into the reply after the no-exception
                // marker, and the early return keeps the shared writeNoException below from
                // writing a second marker.
                List<m4> allUserProperties = getAllUserProperties((t4) w_2.a(parcel, t4.CREATOR), w_2.e(parcel));
                reply.writeNoException();
                reply.writeTypedList(allUserProperties);
                return true;
            case 9:
                final byte[] serializedEvent = serializeEvent((p_2) w_2.a(parcel, p_2.CREATOR), parcel.readString());
                reply.writeNoException();
                reply.writeByteArray(serializedEvent);
                return true;
            case 10:
                // Reads one long and then three strings, matching the parameters of logTimedEvent
                // in order.
                logTimedEvent(parcel.readLong(), parcel.readString(), parcel.readString(), parcel.readString());
                break;
            case 11:
                String appInstanceId = getAppInstanceId((t4) w_2.a(parcel, t4.CREATOR));
                reply.writeNoException();
                reply.writeString(appInstanceId);
                return true;
            case 12:
                addConditionalUserProperty((C4) w_2.a(parcel, C4.CREATOR), (t4) w_2.a(parcel, t4.CREATOR));
                break;
            case 13:
                this.removeConditionalUserProperty((C4) w_2.a(parcel, C4.CREATOR));
                break;
            case 14:
                // Here the two strings and the boolean come before t4, the reverse of transaction
                // 7's order.
                final List<m4> userProperties = getUserProperties(parcel.readString(), parcel.readString(), w_2.e(parcel), (t4) w_2.a(parcel, t4.CREATOR));
                reply.writeNoException();
                reply.writeTypedList(userProperties);
                return true;
            case 15:
                final List<m4> userPropertiesByOrigin = getUserPropertiesByOrigin(parcel.readString(), parcel.readString(), parcel.readString(), w_2.e(parcel));
                reply.writeNoException();
                reply.writeTypedList(userPropertiesByOrigin);
                return true;
            case 16:
                final List<C4> conditionalPropertiesForApp = getConditionalPropertiesForApp(parcel.readString(), parcel.readString(), (t4) w_2.a(parcel, t4.CREATOR));
                reply.writeNoException();
                reply.writeTypedList(conditionalPropertiesForApp);
                return true;
            case 17:
                final List<C4> conditionalProperties = getConditionalProperties(parcel.readString(), parcel.readString(), parcel.readString());
                reply.writeNoException();
                reply.writeTypedList(conditionalProperties);
                return true;
            case 18:
                resetAnalyticsData((t4) w_2.a(parcel, t4.CREATOR));
                break;
            case 19:
                setConsentSettings((Bundle) w_2.a(parcel, Bundle.CREATOR), (t4) w_2.a(parcel, t4.CREATOR));
                break;
            default:
                // An unknown code returns false without writing anything to the reply.
                return false;
        }
        // Only the void cases reach this line, because they break out of the switch. An exception
        // thrown by a handler skips it and propagates instead of being written to the reply.
        reply.writeNoException();
        return true;
    }
}
