/*
 * Shows the repository's stored units as a plain list in a popup and, on a tap, closes it and
 * hands the matching unit to the hosting activity. The names are read once, at construction.
 */
package helpers;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import app.model.ClimaDevice;

import com.obtalor.olimpia.service.DeviceRepository;

import listeners.ConnectionListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the stored units; the one tapped goes to the activity, a ConnectionListener.
 */
public class DevicePopup extends PopupWindow {

    public DevicePopup(final Activity activity) {
        super(activity);
        // Must not be null here, because the loop below reads it at once.
        final List devices = DeviceRepository.getInstance().getDeviceList();
        List<String> names = new ArrayList<>();
        for (Object device : devices) {
            // Names are added in list order, so the position of a row is also the index of its
            // unit in devices.
            names.add(((ClimaDevice) device).getName());
        }
        ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The popup closes before the activity reacts to the choice; the activity must
                // implement ConnectionListener, or the cast fails on tap.
                dismiss();
                ((ConnectionListener) activity).onDeviceSelected((ClimaDevice) devices.get(position));
            }
        });
        setContentView(list);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable so the popup takes touch and key input itself.
        setFocusable(true);
    }
}
