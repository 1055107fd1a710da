/*
 * Drives MeasurementServiceStub.transact with hand-built parcels, each starting with the interface
 * token followed by one transaction code's arguments; the anonymous subclass records what reaches
 * its methods in calls. One test checks dispatch, the reply layout and the refusal of an unknown
 * code. The other writes an event in safe-parcel form, with its fields out of order plus an extra
 * one.
 */
package service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.os.Bundle;
import android.os.Parcel;

import com.google.android.gms.measurement.internal.C4;
import com.google.android.gms.measurement.internal.m4;
import com.google.android.gms.measurement.internal.o_2;
import com.google.android.gms.measurement.internal.p_2;
import com.google.android.gms.measurement.internal.t4;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MeasurementServiceStubTest {
    private static final String DESCRIPTOR = "com.google.android.gms.measurement.internal.IMeasurementService";

    /**
     * Holds the arguments in call order; the tests read them back by index.
     */
    private final List<Object> calls = new ArrayList<>();

    /**
     * Only logTimedEvent, logEvent and getAppInstanceId record anything; the other methods do
     * nothing.
     */
    private final MeasurementServiceStub service = new MeasurementServiceStub() {
        public byte[] serializeEvent(p_2 p2, String s) { return null; }
        public void logTimedEvent(long l, String s, String s2, String s3) { calls.add(l + " " + s + " " + s2 + " " + s3); }
        public void resetAnalyticsData(t4 t4) { }
        public List getConditionalProperties(String s, String s2, String s3) { return null; }
        public List getConditionalPropertiesForApp(String s, String s2, t4 t4) { return null; }
        public List getUserProperties(String s, String s2, boolean b, t4 t4) { return null; }
        public List getAllUserProperties(t4 t4, boolean b) { return null; }
        public void addConditionalUserProperty(C4 c4, t4 t4) { }
        public void registerApp(t4 t4) { }
        public void removeConditionalUserProperty(C4 c4) { }
        public void logEvent(p_2 p2, t4 t4) { calls.add(p2); calls.add(t4); }
        public void logEventFromOrigin(p_2 p2, String origin, String packageName) { }
        public void setDefaultEventParameters(t4 t4) { }
        public List getUserPropertiesByOrigin(String s, String s2, String s3, boolean b) { return null; }
        public String getAppInstanceId(t4 t4) { calls.add(t4); return "instance-1"; }
        public void setConsentSettings(Bundle bundle, t4 t4) { }
        public void setUserProperty(m4 m4, t4 t4) { }
    };

    private static Parcel call() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        return data;
    }

    /** Writes one safe-parcel field: its id, its size and its data. */
    private static void field(Parcel parcel, int id, Runnable write) {
        // The header int holds the id in its low 16 bits with the high 16 bits set; the size
        // follows as a separate int.
        parcel.writeInt(0xFFFF0000 | id);
        // A zero size is reserved and patched once the data's length is known, for example 4 for
        // writeInt(7). The position then returns to the end, so a nested field's header and size
        // count toward its outer field's size.
        int sizeAt = parcel.dataPosition();
        parcel.writeInt(0);
        int start = parcel.dataPosition();
        write.run();
        int end = parcel.dataPosition();
        parcel.setDataPosition(sizeAt);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }

    @Test
    public void transactionReachesItsMethodAndTheReplyCarriesTheResult() throws Exception {
        Parcel data = call();
        data.writeLong(5L);
        data.writeString("a");
        data.writeString("b");
        data.writeString("c");
        Parcel reply = Parcel.obtain();
        // Code 10 reached logTimedEvent, as the "5 a b c" entry checked below shows.
        assertEquals(true, service.transact(10, data, reply, 0));
        reply.setDataPosition(0);
        // Consumes the reply's exception header, throwing if it reports one, so that the result
        // can be read after it.
        reply.readException();

        data = call();
        data.writeInt(0); // no app metadata
        reply = Parcel.obtain();
        // Code 11 reaches getAppInstanceId with a null app-metadata argument, which is recorded as
        // the second entry.
        service.transact(11, data, reply, 0);
        reply.setDataPosition(0);
        reply.readException();

        assertEquals("instance-1", reply.readString());
        assertEquals("5 a b c", calls.get(0));
        assertNull(calls.get(1));
        // An unknown code is not handled, so transact returns false.
        assertFalse(service.transact(99, call(), Parcel.obtain(), 0));
    }

    @Test
    public void eventParcelFieldsAreReadInAnyOrderSkippingUnknownOnes() throws Exception {
        Bundle params = new Bundle();
        params.putString("unit", "kitchen");
        Parcel data = call();
        // A 1 marks that an event follows, where the 0 above meant none.
        data.writeInt(1);
        field(data, 0x4F45, () -> {
            field(data, 4, () -> data.writeString("unit_added"));
            // Field 9 is none of the checked fields; decoding must step over it by its size for
            // the fields after it to be read correctly.
            field(data, 9, () -> data.writeInt(7));
            field(data, 5, () -> data.writeLong(1234L));
            field(data, 3, () -> new o_2(params).writeToParcel(data, 0));
            field(data, 2, () -> data.writeString("app"));
        });
        data.writeInt(1);
        new t4(new Bundle()).writeToParcel(data, 0);

        service.transact(1, data, Parcel.obtain(), 0);

        p_2 event = (p_2) calls.get(0);
        assertEquals("app", event.origin);
        assertEquals("unit_added", event.name);
        assertEquals(1234L, event.timestamp);
        assertEquals("kitchen", event.params.fields.getString("unit"));
    }
}
