/*
 * Runs the system ping binary once against an address and reports whether it exited with status
 * zero. Any exception, including an interrupt while waiting, yields false.
 */
package app.bytes;

public abstract class PingUtils {



    public static boolean ping(String address) {
        boolean ok = false;
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"/system/bin/ping", "-c", "1", address});
            ok = (process.waitFor() == 0);
            process.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ok;
    }
}
