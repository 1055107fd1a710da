package com.google.android.gms.measurement.internal;

import service.EventParcelCreator;

/** Stand-in for the measurement SDK's EventParcel: one logged event. */
public final class p_2 {
    /**
     * p_2 is not itself Parcelable, unlike the SDK's EventParcel.
     */
    public static final EventParcelCreator CREATOR = new EventParcelCreator();

    public final String origin;
    public final o_2 params;
    public final String name;
    public final long timestamp;

    public p_2(String origin, o_2 params, String name, long timestamp) {
        this.origin = origin;
        this.params = params;
        this.name = name;
        this.timestamp = timestamp;
    }
}
