/*
 * Carries one conditional user property as one Bundle, read back with this class's loader.
 */
package com.google.android.gms.measurement.internal;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/** Stand-in for the measurement SDK's ConditionalUserPropertyParcel: one conditional user property, its fields in a Bundle. */
public final class C4 implements Parcelable {
    public static final Parcelable.Creator<C4> CREATOR = new Parcelable.Creator<C4>() {
        public C4 createFromParcel(Parcel in) {
            return new C4(in.readBundle(C4.class.getClassLoader()));
        }

        public C4[] newArray(int size) {
            return new C4[size];
        }
    };

    public final Bundle fields;

    public C4(Bundle fields) {
        this.fields = fields;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeBundle(fields);
    }
}
