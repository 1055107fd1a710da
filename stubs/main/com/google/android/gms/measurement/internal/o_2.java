package com.google.android.gms.measurement.internal;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/** Stand-in for the measurement SDK's EventParams: an event's parameters, its fields in a Bundle. */
public final class o_2 implements Parcelable {
    public static final Parcelable.Creator<o_2> CREATOR = new Parcelable.Creator<o_2>() {
        // The origin argument is ignored here, and the value is stored under its name alone.
        public o_2 createFromParcel(Parcel in) {
            return new o_2(in.readBundle(o_2.class.getClassLoader()));
        }

        public o_2[] newArray(int size) {
            return new o_2[size];
        }
    };

    public final Bundle fields;

    public o_2(Bundle fields) {
        this.fields = fields;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeBundle(fields);
    }
}
