/*
 * Stand-in for the system ping binary that app.bytes.PingUtils runs (/system/bin/ping, absent on
 * this host): one echo to the address, answered only if the address is this machine's own (loopback
 * or one of its interfaces); any other address is never sent to and reads as unreachable, as does
 * a missing one. Registered in robolectric.properties.
 */
package stubs.host;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Objects;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.bytes.PingUtils;

@Implements(PingUtils.class)
public class ShadowPingUtils {

    @Implementation
    public static boolean ping(String address) {
        try {
            InetAddress target = InetAddress.getByName(Objects.requireNonNull(address));
            boolean own = target.isLoopbackAddress() || NetworkInterface.getByInetAddress(target) != null;
            // The one-second timeout bounds each check, and isReachable may try a TCP echo port
            // instead of ICMP when it lacks the privilege, unlike a real ping.
            return own && target.isReachable(1000);
        } catch (Exception e) {
            return false;
        }
    }
}
