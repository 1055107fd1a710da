/*
 * Carries one user property as one Bundle, read back with this class's loader.
 */
package com.google.android.gms.measurement.internal;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/** Stand-in for the measurement SDK's UserAttributeParcel: one user property, its fields in a Bundle. */
public final class m4 implements Parcelable {
    public static final Parcelable.Creator<m4> CREATOR = new Parcelable.Creator<m4>() {
        public m4 createFromParcel(Parcel in) {
            return new m4(in.readBundle(m4.class.getClassLoader()));
        }

        public m4[] newArray(int size) {
            return new m4[size];
        }
    };

    public final Bundle fields;

    public m4(Bundle fields) {
        this.fields = fields;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeBundle(fields);
    }
}
