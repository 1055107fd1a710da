/*
 * Runs a task on an activity's UI thread, printing any exception from it instead of throwing; with
 * a null activity nothing runs.
 */
package app.ui2;

import android.app.Activity;

public abstract class ThreadUtils {
    public static void runOnMainThread(Activity context, final Runnable r) {
        if (context != null)
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        r.run();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
    }
}
