package com.google.android.gms.internal.measurement;

import android.os.Parcel;
import android.os.Parcelable;

/** Stand-in for the measurement SDK's Parcel codec: a value after a presence flag; booleans as ints. */
public final class w_2 {
    public static Object a(Parcel parcel, Parcelable.Creator creator) {
        return parcel.readInt() == 0 ? null : creator.createFromParcel(parcel);
    }

    public static boolean e(Parcel parcel) {
        return parcel.readInt() != 0;
    }
}
