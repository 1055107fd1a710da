/*
 * Reuses the installation's code entry page to rename the unit picked in settings. The overrides
 * replace the server check, the storage step and the exit of the code step with a rename that ends
 * by going back.
 */
package preferences;

import app.model.ClimaDevice;

import com.obtalor.olimpia.R;
import com.obtalor.olimpia.service.DeviceRepository;
import com.obtalor.olimpia.ui.installation.CodeEntryFragment;
import com.obtalor.olimpia.ui.settings.SettingsActivity;

/**
 * Renames the unit of the settings: the typed name goes to the unit as the code step sends it,
 * then it is stored and the page closes.
 */
public class ChangeNameFragment extends CodeEntryFragment {

    @Override
    protected ClimaDevice obtainInstallationState() {
        // The page works on the unit that SettingsActivity holds, not on a new installation.
        return ((SettingsActivity) getActivity()).getTarget();
    }

    @Override
    protected void validateServerCode() {
        // Only the typed name counts here.
    }

    @Override
    protected void storeCodeAndSetupWifi(String name) {
        // Progress is hidden first; then the repository stores the name for the unit, the object
        // takes it, and the page closes.
        hideProgress();
        DeviceRepository.getInstance().setDeviceName(installationData, name);
        installationData.setName(name);
        getActivity().onBackPressed();
    }

    @Override
    protected void exitInstallation() {
        getActivity().onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((SettingsActivity) getActivity()).setTitle(getString(R.string.options_change_name));
    }
}
