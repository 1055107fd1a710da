/*
 * Rebuilds a p_2 event from a Parcel written in the SafeParcel field format, and creates p_2
 * arrays. createFromParcel reads the object header to find where the object ends and collects the
 * fields it knows until that position. It then checks that reading stopped exactly there and
 * passes the four values to the p_2 constructor.
 */
package service;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.measurement.internal.o_2;
import com.google.android.gms.measurement.internal.p_2;

public final class EventParcelCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String origin = null;
        o_2 eventParams = null;
        String name = null;
        long timeStamp = 0;
        // Fields may arrive in any order. Ids 2 to 5 fill origin, eventParams, name and timeStamp,
        // and other ids are skipped by their length. A repeated id overwrites the earlier value,
        // and an absent field leaves null or 0.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    origin = SafeParcelReader.createString(parcel, header);
                    break;
                case 3:
                    eventParams = SafeParcelReader.createParcelable(parcel, header, o_2.CREATOR);
                    break;
                case 4:
                    name = SafeParcelReader.createString(parcel, header);
                    break;
                case 5:
                    timeStamp = SafeParcelReader.readLong(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new p_2(origin, eventParams, name, timeStamp);
    }

    @Override
    public final Object[] newArray(int size) {
        return new p_2[size];
    }
}
