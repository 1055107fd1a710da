/*
 * A gate screen that asks for an eight-character code before opening the advanced service screen.
 * Every edit of the hidden text field is copied into a PinField for display. The confirm button
 * passes the text to checkPin, which gives one message for input shorter than eight characters. On
 * an exact match with a fixed code it switches the host activity to its service fragment, and
 * otherwise it shows a different message. The host activity must be an AdvancedServiceActivity or
 * the cast in checkPin fails.
 */
package app.ui.settings;

import app.bytes.TextFieldHelper;
import base.BaseFragment;
import app.ui2.DialogUtils;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obtalor.olimpia.ui.advanced.AdvancedServiceActivity;
import com.obtalor.olimpia.widget.PinField;

public class PinEntryFragment extends BaseFragment {
    private EditText pinEditText;

    private void checkPin(String pin) {
        // Short input is caught before comparison, so the user gets a distinct message for too few
        // characters rather than a wrong-code message.
        if (pin.length() < 8) {
            DialogUtils.showAlert(getActivity(), getString(2131755155), null);
        } else if (pin.equals("01234567")) {
            ((AdvancedServiceActivity) getActivity()).showServiceFragment();
        } else {
            DialogUtils.showAlert(getActivity(), getString(2131755163), null);
        }
    }

    public static PinEntryFragment newInstance() {
        return new PinEntryFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);
        ((TextView) view.findViewById(2131296501)).setText(getString(2131755193));
        final PinField pinField = view.findViewById(2131296603);
        this.pinEditText = view.findViewById(2131296489);
        // With state saving off, the typed code is not restored after recreation. The PinField
        // then starts empty too, since it is fed only by the watcher.
        this.pinEditText.setSaveEnabled(false);
        this.pinEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Passes the whole current text each time, so deletions are mirrored as well as
                // insertions.
                pinField.setPassword(editable.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }
        });
        view.findViewById(2131296607).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkPin(pinEditText.getText().toString());
            }
        });
        // Brings up the keyboard on the field right away, so entry can start without a tap.
        TextFieldHelper.showKeyboard(this.pinEditText);
    }

    @Override
    public void onShown() {
    }

    @Override
    public void onMessage(String message) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        return inflater.inflate(2131492979, container, false);
    }
}
