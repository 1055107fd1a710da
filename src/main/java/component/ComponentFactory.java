package component;

import k1.e_2;
import k1.g_2;

final class ComponentFactory implements g_2 {
    /**
     * One shared factory; every call to a builds a new UserAgentPublisher.
     */
    private static final ComponentFactory INSTANCE = new ComponentFactory();

    private ComponentFactory() {
    }

    public static g_2 getInstance() {
        return INSTANCE;
    }

    @Override
    public Object a(e_2 container) {
        return new UserAgentPublisher(container.b(HeartBeatInfo.class), HeartBeatController.getInstance());
    }
}
