/*
 * Pairs a modal progress dialog with a delayed callback posted on a main-thread handler: show
 * opens both, and hide removes the pending callback and dismisses the dialog. The callback runs on
 * the main thread and does not close the dialog, which stays up until hide.
 */
package helpers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

/**
 * A modal progress notice that calls back once its time runs out, unless hidden first. hide may be
 * called from any thread.
 */
public class LoadingHelper {

    public interface TimeoutCallback {
        void onTimeout();
    }

    /**
     * Bound to the main looper, so both the timeout and the work of hide run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ProgressDialog dialog;
    private Runnable timeout;

    public void show(Activity activity, String message, long timeoutMs, final TimeoutCallback callback) {
        dialog = ProgressDialog.show(activity, null, message);
        timeout = new Runnable() {
            @Override
            public void run() {
                callback.onTimeout();
            }
        };
        handler.postDelayed(timeout, timeoutMs);
    }

    public void hide() {
        // Off the main thread, hide posts itself to the main thread and returns, so the dialog is
        // only touched on the UI thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    hide();
                }
            });
            return;
        }
        // Cancels the current timeout if it is still pending, so it does not fire after hide.
        handler.removeCallbacks(timeout);
        if (dialog != null) dialog.dismiss();
        dialog = null;
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }
}
