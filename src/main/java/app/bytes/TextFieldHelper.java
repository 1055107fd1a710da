package app.bytes;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public abstract class TextFieldHelper {

    /**
     * Focuses the field and opens the keyboard on it, so typing goes there at once.
     */
    public static void prepareInput(EditText field) {
        field.requestFocus();
        InputMethodManager manager = (InputMethodManager) field.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
    }
}
