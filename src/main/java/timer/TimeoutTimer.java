/*
 * Keeps at most one timeout pending on a Handler bound to the main looper. start replaces any
 * earlier task, cancel takes it off the queue, and restart reposts the same Runnable with the
 * stored duration. All three lock the instance, so task and duration always change together.
 */
package timer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Calls its listener on the main thread once the time runs out. cancel and restart may be called
 * from any thread; restart arms the last started timeout again and does nothing if none was started.
 */
public class TimeoutTimer {

    public interface TimeoutListener {
        void onTimeout();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable task;
    private int duration;

    public synchronized void start(Context context, String message, int ms, final TimeoutListener listener) {
        // Cancelling first means a second start never lets the first listener fire.
        cancel();
        duration = ms;
        task = new Runnable() {
            @Override
            public void run() {
                listener.onTimeout();
            }
        };
        handler.postDelayed(task, ms);
    }

    public synchronized void cancel() {
        // task is left set, so a restart after cancel arms the same timeout again.
        if (task != null) handler.removeCallbacks(task);
    }

    public synchronized void restart() {
        if (task == null) return;
        // Removing before reposting keeps one queued copy; without it the listener would fire
        // twice.
        handler.removeCallbacks(task);
        handler.postDelayed(task, duration);
    }
}
