/*
 * Checks ResourceUtils lookups, both by resource name and by parallel key and value arrays. Also
 * checks that ConditionalPropertyUtils stores a bundle's value and reads it back with a type
 * check.
 */
package service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServiceHelpersTest {

    @Test
    public void stringsAreFoundByResourceNameOrByKey() {
        Application app = RuntimeEnvironment.getApplication();

        assertEquals(app.getString(com.obtalor.olimpia.R.string.app_name), ResourceUtils.getStringResource(app, "app_name"));
        assertNull(ResourceUtils.getStringResource(app, "no_such_string"));

        // lookupString returns the value at the first matching key's index: "a" matches index 0
        // and gives "1", null matches index 1 and gives "2", and "c" sits at index 3, which has no
        // value, so it gives null.
        String[] keys = {"a", null, "a", "c"};
        String[] values = {"1", "2", "3"};
        assertEquals("1", ResourceUtils.lookupString("a", keys, values));
        assertEquals("2", ResourceUtils.lookupString(null, keys, values));
        assertNull(ResourceUtils.lookupString("c", keys, values));
    }

    @Test
    public void conditionalValuesAreTypeCheckedAndStored() {
        Bundle bundle = new Bundle();
        // An int is stored as its string; the long below then replaces it under "value".
        ConditionalPropertyUtils.putValue(bundle, 5);
        assertEquals("5", bundle.getString("value"));
        ConditionalPropertyUtils.putValue(bundle, 5L);

        assertEquals(5L, ConditionalPropertyUtils.getConditionalValue(bundle, "value", Long.class, null));
        assertEquals("none", ConditionalPropertyUtils.getConditionalValue(bundle, "missing", String.class, "none"));
        // Asking for a type other than the one stored throws.
        assertThrows(IllegalStateException.class, () -> ConditionalPropertyUtils.getConditionalValue(bundle, "value", String.class, null));
    }
}
