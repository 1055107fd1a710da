/*
 * Builds AlertDialogs for an activity and shows them on its UI thread through ThreadUtils.
 * showAlert and showConfirm fill in the default title from ResStrings and hand off to showDialog.
 * showInputDialog adds a text field and passes its text to an InputCallback.
 */
package app.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import app.res.ResStrings;

public abstract class DialogUtils {
    public static void showAlert(Activity context, String message, DialogInterface.OnClickListener listener) {
        // No cancel title is given, so only the OK button appears.
        showDialog(context, context.getString(ResStrings.DEFAULT_TITLE), message, context.getString(ResStrings.OK), null, listener);
    }

    public static void showConfirm(Activity context, String message, String okButtonTitle, String cancelButtonTitle, DialogInterface.OnClickListener listener) {
        showDialog(context, context.getString(ResStrings.DEFAULT_TITLE), message, okButtonTitle, cancelButtonTitle, listener);
    }

    public static void showDialog(Activity context, String title, String message, String okButtonTitle, String cancelButtonTitle, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        // Back presses and outside taps don't close it; the user must press a button.
        builder.setCancelable(false);
        // One listener serves both buttons and tells them apart by its which argument,
        // BUTTON_POSITIVE or BUTTON_NEGATIVE.
        builder.setPositiveButton(okButtonTitle, listener);
        if (cancelButtonTitle != null)
            builder.setNegativeButton(cancelButtonTitle, listener);
        // The builder is set up on the calling thread; only create and show run on the UI thread.
        ThreadUtils.runOnMainThread(context, new Runnable() {
            @Override
            public void run() {
                AlertDialog dlg = builder.create();
                dlg.show();
            }
        });
    }

    public static void showInputDialog(Activity context, String title, String message, String defaultText, String hint, String okButtonTitle, String cancelButtonTitle, final InputCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        // The text field is the dialog's only content view; the hint and default text are both
        // optional.
        final EditText input = new EditText(context);
        if (hint != null) {
            input.setHint(hint);
        }
        if (defaultText != null) {
            input.setText(defaultText);
        }
        builder.setView(input);

        builder.setPositiveButton(okButtonTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String text = input.getText().toString();
                // Called with the field's text, which may be empty.
                callback.onInput(text);
            }
        });
        // Cancel only closes the dialog; the callback is not called.
        builder.setNegativeButton(cancelButtonTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        ThreadUtils.runOnMainThread(context, new Runnable() {
            @Override
            public void run() {
                // This dialog keeps the default cancelable setting, so back also dismisses it
                // without a callback.
                builder.show();
            }
        });
    }

    public interface InputCallback {
        void onInput(String value);
    }
}
