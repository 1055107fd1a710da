package component;

import k1.d_2;

public abstract class ComponentUtils {
    public static d_2 component(String version, String name) {
        // Version goes first and name second, matching HeartBeatInfo.create's parameter order.
        return d_2.g(HeartBeatInfo.create(version, name), HeartBeatInfo.class);
    }
}
