/*
 * Shows the stored devices as a list on a settings page and routes the user either to managing one
 * device or to adding a new one. onViewCreated reads the device list from the repository, builds
 * one ProfileRowBinder row per device through populateList, and makes a row tap set the activity's
 * target device and push the manage page. The add button starts InstallationActivity with request
 * code 1001. onActivityResult then either selects the returned device and closes the activity, or
 * reloads the list. onResume closes any open connection through the host captured in onAttach.
 */
package com.obtalor.olimpia.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import app.adapter.ProfileRowBinder;
import app.channel.RequestManager;
import app.model.ClimaDevice;
import base.BaseFragment;
import com.obtalor.olimpia.R;
import com.obtalor.olimpia.service.DeviceRepository;
import com.obtalor.olimpia.ui.ConnectionActivity;
import com.obtalor.olimpia.ui.installation.InstallationActivity;
import listing.ItemAdapter;

import java.util.List;

public class DeviceListFragment extends BaseFragment {
    private DeviceRepository deviceService = DeviceRepository.getInstance();

    /**
     * Set in onAttach, so onResume depends on the hosting activity being a ConnectionActivity.
     */
    private ConnectionActivity host;
    /**
     * The click handler indexes this by list position, so it must keep the same order as the
     * adapter rows that populateList builds from it.
     */
    private List<ClimaDevice> devices;

    protected ItemAdapter adapter;


    /**
     * Clears the adapter before adding, so a reload does not leave duplicate rows, and notifies
     * once after all rows are added. An empty device list leaves the view with no rows.
     */
    private void populateList() {
        adapter.clearItems();
        for (ClimaDevice d : devices) {
            adapter.addItem(new ProfileRowBinder(d));
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        devices = deviceService.getDeviceList();
        ListView list = (ListView) view.findViewById(R.id.list_view);

        adapter = new ItemAdapter(getActivity());
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The target must be set before pushPage so that the pushed manage page reads the
                // tapped device.
                SettingsActivity settingsActivity = (SettingsActivity) getActivity();
                settingsActivity.setTarget(devices.get(position));
                settingsActivity.pushPage(SettingsActivity.SettingsPage.MANAGE_DEVICES);
            }
        });

        view.findViewById(R.id.add_profile_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), InstallationActivity.class);
                // Tells the installation flow that it was started from settings.
                intent.putExtra("Extra-from-settings", true);
                // 1001 is the request code that onActivityResult matches.
                startActivityForResult(intent, 1001);
            }
        });

        populateList();
    }

    /*
    --- Fragment & Connection lifecycle callbacks ---
     */
    @Override
    public void onDisconnected() {
    }

    @Override
    public void onMessage(String message) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for other request codes go only to the superclass.
        if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {
                // If the extra is null on success, no device is selected, but the activity is
                // still closed below.
                ClimaDevice newDevice = (ClimaDevice) data.getSerializableExtra("Extra-device");
                if(newDevice != null) {
                    deviceService.selectDevice(newDevice);
                }
                // After an OK result the hosting activity is finished, whether or not a device
                // came back.
                getActivity().finish();
            } else {
                // reload the device list
                devices = deviceService.getDeviceList();
                // Any non-OK result reads the repository again and rebuilds the rows.
                populateList();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        host = (ConnectionActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle extras) {
        return inflater.inflate(R.layout.installation_profiles, parent, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Any live connection is closed each time this list comes back to the foreground.
        if(RequestManager.getInstance().isConnected()) {
            host.disconnect();
        }

        ((SettingsActivity) getActivity()).setTitle(getString(R.string.profiles_title));
    }
}
