package component;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.KotlinVersion;

import k1.d_2;

import org.junit.Test;

public class UserAgentPublisherTest {

    @Test
    public void registrarPublishesLibraryVersionsAsUserAgent() {
        d_2 library = ComponentUtils.component("1.2", "fire-core");
        HeartBeatInfo info = (HeartBeatInfo) library.factory.a(type -> null);
        Set<HeartBeatInfo> libraries = new LinkedHashSet<>(Arrays.asList(info, HeartBeatInfo.create("3.0", "kotlin")));

        d_2 publisher = UserAgentPublisher.component();
        UserAgentProvider agent = (UserAgentProvider) publisher.factory.a(type -> type == HeartBeatInfo.class ? libraries : null);

        assertEquals(UserAgentProvider.class, publisher.provided);
        assertEquals("fire-core/1.2 kotlin/3.0", agent.getUserAgent());
        assertEquals(KotlinVersion.CURRENT.toString(), VersionUtils.getSdkVersion());
    }
}
