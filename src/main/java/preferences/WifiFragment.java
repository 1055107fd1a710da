/*
 * Runs the installation's Wi-Fi setup step against the unit picked in settings and routes the
 * exits of that step to the settings screen. Success ends in an alert whose OK closes the page,
 * while dropped links and back presses go through the installation handling of the step.
 */
package preferences;

import android.content.DialogInterface;

import app.bytes.DeviceManager;
import app.model.ClimaDevice;
import app.ui2.DialogUtils;

import com.obtalor.olimpia.R;
import com.obtalor.olimpia.service.DeviceRepository;
import com.obtalor.olimpia.ui.settings.SettingsActivity;

import wifisetup.WifiSetupFragment;

/**
 * Sets up the Wi-Fi of the unit of the settings, as the installation's Wi-Fi step does; on
 * success the page closes.
 */
public class WifiFragment extends WifiSetupFragment {

    @Override
    protected ClimaDevice getConnection() {
        // The Wi-Fi step works on the unit that SettingsActivity holds.
        return ((SettingsActivity) getActivity()).getTarget();
    }

    @Override
    protected void showInstallDialog() {
        DialogUtils.showAlert(getActivity(), getString(R.string.prompt_setup_success), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clears the configuring flag of the step before the page swaps its unit and
                // closes.
                configuring = false;
                // The pages go on with the unit as now stored, not the bare record the Wi-Fi link opened with.
                SettingsActivity settings = (SettingsActivity) getActivity();
                settings.setTarget(DeviceRepository.getInstance().findDevice(settings.getTarget()));
                getActivity().onBackPressed();
            }
        });
    }

    /** Settings hands a dropped link on as onFailure, the installation as onDisconnected. */
    @Override
    public void onFailure(DeviceManager.ConnectionType type) {
        onDisconnected(type);
    }

    @Override
    public boolean onBackPressed() {
        // A back press takes the answer the installation hook gives, so the step keeps one rule on
        // both screens.
        return onInstallationBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((SettingsActivity) getActivity()).setTitle(getString(R.string.configure_option_text));
    }
}
