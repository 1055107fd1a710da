/*
 * A dialog where the user types a new whole-number value for one ProtocolCode, which is handed
 * back through ValueListener. Build it with newInstance, or call both setters, before showing it,
 * because onCreateDialog and onValueEntered read parameter and listener directly. The OK handler
 * parses the text and passes it to onValueEntered. That method checks it against the parameter's
 * min and max, and only a value inside that range is cast to a byte, reported and followed by
 * dismiss. Anything else shows an error message instead of reaching the listener.
 */
package app.ui.settings;

import app.bytes.DialogUtils;
import model.ProtocolCode;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.Locale;

public class ParameterEditDialog extends DialogFragment {
    private ProtocolCode parameter;
    private ValueListener listener;

    public interface ValueListener {
        void onValueSelected(ProtocolCode parameter, byte value);
    }

    public static ParameterEditDialog newInstance(ProtocolCode parameter, ValueListener listener) {
        ParameterEditDialog dialog = new ParameterEditDialog();
        dialog.setParameter(parameter);
        dialog.setListener(listener);
        return dialog;
    }

    public void setListener(ValueListener listener) {
        this.listener = listener;
    }

    public void setParameter(ProtocolCode parameter) {
        this.parameter = parameter;
    }

    /**
     * Both bounds are inclusive. With min 0 and max 10, the value 10 is reported and 11 shows the
     * error.
     */
    public void onValueEntered(int value) {
        if (value < this.parameter.min || value > this.parameter.max) {
            DialogUtils.showMessageDialog(getActivity(), getString(2131755154), null);
            return;
        }
        // The byte cast keeps only the low eight bits, so an in-range 200 would arrive as -56.
        this.listener.onValueSelected(this.parameter, (byte) value);
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dv = getActivity().getLayoutInflater().inflate(2131492932, null);
        ((TextView) dv.findViewById(2131296591)).setText(this.parameter.label);
        final EditText input = (EditText) dv.findViewById(2131296593);
        // Pre-fills the field with the parameter's current level, formatted as a plain integer in
        // the default locale.
        input.setText(String.format(Locale.getDefault(), "%d", Integer.valueOf(this.parameter.getLevel())));
        ((TextView) dv.findViewById(2131296592)).setText(getString(2131755272, Integer.valueOf(this.parameter.min), Integer.valueOf(this.parameter.max)));
        builder.setView(dv).setPositiveButton(2131755293, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // parseInt throws on empty text, non-digits or a number beyond int range. All of
                // these end in the same error message as an out-of-range value.
                try {
                    int value = Integer.parseInt(input.getText().toString());
                    ParameterEditDialog.this.onValueEntered(value);
                } catch (Exception e) {
                    DialogUtils.showMessageDialog(getActivity(), getString(2131755154), null);
                }
            }
        }).setNegativeButton(2131755092, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                ParameterEditDialog.this.dismiss();
            }
        });
        return builder.create();
    }
}
