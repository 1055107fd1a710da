package preferences;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import base.BaseFragment;

import com.obtalor.olimpia.R;
import com.obtalor.olimpia.ui.settings.SettingsActivity;

/**
 * A page of help text.
 */
public class HelpFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(getActivity());
        text.setText(R.string.help_text);
        return text;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((SettingsActivity) getActivity()).setTitle(getString(R.string.help_title));
    }
}
