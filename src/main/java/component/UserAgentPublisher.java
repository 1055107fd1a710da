package component;

import java.util.Iterator;
import java.util.Set;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

public class UserAgentPublisher implements UserAgentProvider {
    private final String sdkName;
    private final HeartBeatController heartBeatInfo;

    /**
     * The fixed part is built once here; heartbeats are read on every getUserAgent call.
     */
    UserAgentPublisher(Set set, HeartBeatController heartBeatController) {
        sdkName = buildUserAgent(set);
        heartBeatInfo = heartBeatController;
    }

    public static Component component() {
        return Component.builder(UserAgentProvider.class)
                .add(Dependency.setOf(HeartBeatInfo.class))
                .factory(ComponentFactory.getInstance())
                .build();
    }

    /**
     * Joins entries as "name/version" with single spaces and no trailing space; an empty set gives
     * "".
     */
    private static String buildUserAgent(Set set) {
        StringBuilder builder = new StringBuilder();
        for (final Iterator iterator = set.iterator(); iterator.hasNext(); ) {
            final HeartBeatInfo info = (HeartBeatInfo) iterator.next();
            builder.append(info.getLibraryName());
            builder.append('/');
            builder.append(info.getVersion());
            if (iterator.hasNext()) {
                builder.append(' ');
            }
        }

        return builder.toString();
    }

    @Override
    public String getUserAgent() {
        // The space separator is added only when heartbeats exist, so no trailing space appears.
        if (heartBeatInfo.getHeartBeats().isEmpty()) {
            return sdkName;
        }

        return sdkName + ' ' + buildUserAgent(heartBeatInfo.getHeartBeats());
    }
}
