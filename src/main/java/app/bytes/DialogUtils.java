/*
 * Builds non-cancelable AlertDialogs for an Activity, shows them through the main-thread helper
 * and returns the Dialog at once. The two shortcut methods fill in a default title and button
 * labels from string resources and route every button to one listener.
 */
package app.bytes;

import app.ui2.ThreadUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

public abstract class DialogUtils {




    public static Dialog showMessageDialog(Activity context, String message, DialogInterface.OnClickListener callback) {
        return createDialog(context, context.getString(2131755078), message, context.getString(2131755267), null, null, callback);
    }



    public static Dialog showTwoButtonDialog(Activity context, String content, String positive, String negative, DialogInterface.OnClickListener callback) {

        return createDialog(context, context.getString(2131755078), content, positive, negative, null, callback);
    }



    /**
     * A null title falls back to the default title resource. The positive button is always set;
     * the negative and neutral buttons only when their labels are non-null. One listener serves
     * all buttons, so it must use the which argument to tell them apart.
     */
    public static Dialog createDialog(final Activity context, String title, String message, String positive, String negative, String neutral, DialogInterface.OnClickListener callback) {

        if (title == null) {
            title = context.getString(2131755078);
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(positive, callback);
        if (negative != null) {
            builder.setNegativeButton(negative, callback);
        }
        if (neutral != null) {
            builder.setNeutralButton(neutral, callback);
        }
        final Dialog dialog = builder.create();
        // Only show is handed to runOnMainThread; the dialog is returned without waiting for it.
        ThreadUtils.runOnMainThread(context, new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });
        return dialog;
    }
}
