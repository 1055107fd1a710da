package service;

import android.os.Bundle;

public abstract class ConditionalPropertyUtils {

    // this methods gets some value from a bundle object,
    // verifies if the value is not null, i.e. is there,
    // and if it has the right type
    public static Object getConditionalValue(Bundle bundle, String key, Class type, Object defaultValue) {
        // get the value from bundle
        final Object object = bundle.get(key);
        if (object == null) {
            return defaultValue;
        }

        if (type.isAssignableFrom(object.getClass())) {
            return object;
        }

        final String errormsg = String.format(
                "Invalid conditional user property field type. '%s' expected [%s] but was [%s]",
                key, type.getCanonicalName(), object.getClass().getCanonicalName());
        throw new IllegalStateException(errormsg);
    }

    // add a value to a bundle object with key = "value"
    public static void putValue(Bundle bundle, Object value) {
        // Only Double and Long stay numeric; Integer 5 is stored as "5". A null value throws
        // NullPointerException.
        if (value instanceof Double) {
            bundle.putDouble("value", (double) value);
        } else if (value instanceof Long) {
            bundle.putLong("value", (long) value);
        } else {
            bundle.putString("value", value.toString());
        }
    }
}
