package service;

import android.content.Context;
import android.content.res.Resources;

import app.util.Preconditions;

import com.google.android.gms.common.internal.StringResourceValueReader;

public abstract class ResourceUtils {
    public static String getStringResource(Context context, String str) {
        try {
            // Only NotFoundException becomes null; other exceptions propagate.
            return new StringResourceValueReader(context).getString(str);
        } catch (Resources.NotFoundException notFoundException) {
            return null;
        }
    }

    // returns the value at the index where "key" is found in keys, or null
    public static String lookupString(String key, String[] keys, String[] values) {
        Preconditions.checkNotNull(keys);
        Preconditions.checkNotNull(values);
        // Only the shorter array's length is searched, so surplus keys are never matched.
        final int count = Math.min(keys.length, values.length);
        for (int i = 0; i < count; i++) {
            // a null key only matches a null entry
            final String candidate = keys[i];
            final boolean matches = key == null && candidate == null ||
                    (key != null && key.equals(candidate));
            // The first matching key wins when keys contain duplicates.
            if (matches) {
                return values[i];
            }
        }
        return null;
    }
}
