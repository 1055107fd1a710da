/*
 * Keyboard helpers for an EditText, each taking the InputMethodManager from the field's own
 * Context.
 */
package app.bytes;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Shows and hides the soft keyboard for a text field.
 */
public abstract class TextFieldHelper {

    public static void showKeyboard(EditText field) {
        // Focus comes first because showSoftInput only opens the keyboard for the focused view.
        field.requestFocus();
        InputMethodManager input = (InputMethodManager) field.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        input.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(EditText field) {
        InputMethodManager input = (InputMethodManager) field.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 hides the keyboard however it was shown, and the field's window token picks the
        // window.
        input.hideSoftInputFromWindow(field.getWindowToken(), 0);
    }
}
