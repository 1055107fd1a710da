/*
 * Carries the calling app's details as one Bundle, read back with this class's loader.
 */
package com.google.android.gms.measurement.internal;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/** Stand-in for the measurement SDK's AppMetadata: the calling app's details, its fields in a Bundle. */
public final class t4 implements Parcelable {
    public static final Parcelable.Creator<t4> CREATOR = new Parcelable.Creator<t4>() {
        public t4 createFromParcel(Parcel in) {
            return new t4(in.readBundle(t4.class.getClassLoader()));
        }

        public t4[] newArray(int size) {
            return new t4[size];
        }
    };

    public final Bundle fields;

    public t4(Bundle fields) {
        this.fields = fields;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeBundle(fields);
    }
}
