/*
 * Builds a viewpump InflateRequest on the Robolectric application and runs it through an
 * InterceptorChain that starts at index 0. The first test shows that an earlier interceptor can
 * rewrite the requested name before the last one, a ViewCreationInterceptor, creates the view. The
 * second shows that an unknown class name gives a result with no view but with the requested name
 * kept, and that an empty chain fails with an AssertionError.
 */
package app.inflate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.widget.TextView;

import io.github.inflationx.viewpump.InflateRequest;
import io.github.inflationx.viewpump.InflateResult;
import io.github.inflationx.viewpump.Interceptor;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InterceptorChainTest {

    private static InflateResult inflate(List<Interceptor> interceptors, String name) {
        Context context = RuntimeEnvironment.getApplication();
        InflateRequest request = new InflateRequest(name, context, null, null, new ViewInflater());
        // Index 0 makes the chain begin at the first interceptor. The same request is handed to
        // proceed, so that interceptor sees it unchanged.
        return new InterceptorChain(interceptors, 0, request).proceed(request);
    }

    @Test
    public void interceptorsRunInOrderAndTheLastOneCreatesTheView() {
        // Changes only the name and passes the new request on, so the name "Unknown" never reaches
        // the view-creating step.
        Interceptor renaming = chain -> chain.proceed(chain.request().toBuilder().name("android.widget.TextView").build());

        InflateResult result = inflate(Arrays.asList(renaming, new ViewCreationInterceptor()), "Unknown");

        assertTrue(result.view() instanceof TextView);
        assertEquals("android.widget.TextView", result.name());
    }

    @Test
    public void unknownClassGivesNoViewAndAnEmptyChainFails() {
        InflateResult result = inflate(Collections.singletonList(new ViewCreationInterceptor()), "no.such.View");

        assertNull(result.view());
        assertEquals("no.such.View", result.name());
        assertThrows(AssertionError.class, () -> inflate(Collections.emptyList(), "android.widget.TextView"));
    }
}
