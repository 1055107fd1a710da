/*
 * Builds a Firebase ComponentRuntime from two library-version components and UserAgentPublisher's
 * component. It then checks that the published UserAgentProvider joins them as name/version
 * entries, and that the SDK version equals Kotlin's current version.
 */
package component;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import kotlin.KotlinVersion;

import com.google.firebase.components.ComponentRuntime;

import org.junit.Test;

public class UserAgentPublisherTest {

    @Test
    public void registrarPublishesLibraryVersionsAsUserAgent() {
        ComponentRuntime runtime = new ComponentRuntime(Runnable::run, Collections.emptyList(),
                ComponentUtils.component("1.2", "fire-core"), ComponentUtils.component("3.0", "kotlin"),
                UserAgentPublisher.component());
        UserAgentProvider agent = (UserAgentProvider) runtime.get(UserAgentProvider.class);

        assertEquals(Collections.singleton(UserAgentProvider.class), UserAgentPublisher.component().getProvidedInterfaces());
        // The entries are split on spaces and compared as sets, so their order does not matter.
        assertEquals(new HashSet<>(Arrays.asList("fire-core/1.2", "kotlin/3.0")),
                new HashSet<>(Arrays.asList(agent.getUserAgent().split(" "))));
        assertEquals(KotlinVersion.CURRENT.toString(), VersionUtils.getSdkVersion());
    }
}
