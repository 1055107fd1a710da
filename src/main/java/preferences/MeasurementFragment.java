/*
 * Builds a two-row single-choice list in code and checks the row that matches the stored setting.
 * A new choice is saved the moment a row is tapped, with no confirm step.
 */
package preferences;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import base.BaseFragment;

import com.obtalor.olimpia.R;
import com.obtalor.olimpia.service.DeviceRepository;
import com.obtalor.olimpia.ui.settings.SettingsActivity;

/**
 * Picks the temperature unit the app shows: Celsius keeps the unit's values, Fahrenheit has
 * LevelTable convert them.
 */
public class MeasurementFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice,
                new String[]{getString(R.string.global_celsius), getString(R.string.global_fahrenheit)}));
        // Row 0 is Celsius and row 1 is Fahrenheit, so an enabled Uofs setting checks Celsius and
        // a disabled one checks Fahrenheit.
        list.setItemChecked(DeviceRepository.getInstance().isUofsEnabled(getActivity()) ? 0 : 1, true);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Mirrors the check above: tapping row 0 enables Uofs, and row 1 disables it.
                if (position == 0) {
                    DeviceRepository.getInstance().enableUofs(getActivity());
                } else {
                    DeviceRepository.getInstance().disableUofs(getActivity());
                }
            }
        });
        return list;
    }

    @Override
    public void onResume() {
        // The title is set on every resume, so it is right again when the user comes back to this
        // page.
        super.onResume();
        ((SettingsActivity) getActivity()).setTitle(getString(R.string.temperature_selection));
    }
}
