package service;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.measurement.internal.o_2;
import com.google.android.gms.measurement.internal.p_2;

public final class EventParcelCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = C0.b_2.t(parcel);
        String origin = null;
        o_2 eventParams = null;
        String name = null;
        long timeStamp = 0;
        // Fields can arrive in any order until the end position; unknown field ids are skipped,
        // and fields never sent stay null or 0.
        while (parcel.dataPosition() < end) {
            int header = C0.b_2.m(parcel);
            switch (C0.b_2.g(header)) {
                // Field ids 2-5 map to origin, params, name and timestamp; changing them breaks
                // parcels written by the other side.
                case 2:
                    origin = C0.b_2.c(parcel, header);
                    break;
                case 3:
                    eventParams = (o_2) C0.b_2.b(parcel, header, o_2.CREATOR);
                    break;
                case 4:
                    name = C0.b_2.c(parcel, header);
                    break;
                case 5:
                    timeStamp = C0.b_2.p(parcel, header);
                    break;
                default:
                    C0.b_2.s(parcel, header);
            }
        }
        C0.b_2.f(parcel, end);
        return new p_2(origin, eventParams, name, timeStamp);
    }

    @Override
    public final Object[] newArray(int size) {
        return new p_2[size];
    }
}
