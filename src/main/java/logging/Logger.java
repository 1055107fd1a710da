/*
 * Keeps static, app-wide state: one minimum level checked on every call, and one shared
 * interceptor list, handed out as is for HTTP clients to read or add to.
 */
package logging;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Interceptor;

/**
 * The app's log: messages below the level set are dropped. It also keeps the interceptors that
 * every HTTP client of the app adds.
 */
public class Logger {

    /**
     * Starts at VERBOSE, so all three methods log until setLevel raises it; with Log.INFO, debug
     * is dropped while log and error still pass.
     */
    private static int level = Log.VERBOSE;
    private static final List<Interceptor> interceptors = new ArrayList<>();

    public static void setLevel(int level) {
        Logger.level = level;
    }

    public static List<Interceptor> getInterceptors() {
        return interceptors;
    }

    public static void debug(String tag, String message) {
        if (level <= Log.DEBUG)
            Log.d(tag, message);
    }

    public static void log(String tag, String message) {
        if (level <= Log.INFO)
            Log.i(tag, message);
    }

    public static void error(String tag, String message) {
        if (level <= Log.ERROR)
            Log.e(tag, message);
    }
}
