/*
 * Checks that EventLogger passes a logged event to a registered listener unchanged. The listener
 * appends origin, name and params in that order and ignores the time argument, so indices 0, 1 and
 * 2 of seen hold exactly those three values.
 */
package analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.h_2;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EventLoggerTest {

    @Test
    public void loggedEventReachesRegisteredListener() {
        EventLogger logger = new EventLogger(new h_2());
        List<Object> seen = new ArrayList<>();
        logger.registerListener((origin, name, params, time) -> {
            seen.add(origin);
            seen.add(name);
            seen.add(params);
        });
        Bundle params = new Bundle();

        logger.logEvent("app", "unit_added", params);

        assertEquals("app", seen.get(0));
        assertEquals("unit_added", seen.get(1));
        // assertSame and not assertEquals, because Bundle has no value equality; passing means the
        // listener got the very Bundle that was logged.
        assertSame(params, seen.get(2));
    }
}
