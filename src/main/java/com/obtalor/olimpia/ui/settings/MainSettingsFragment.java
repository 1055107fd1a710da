/*
 * Top-level settings menu with three fixed entries and an app-version label. A tap maps its list
 * position either to a settings page pushed on SettingsActivity or, for the second entry, to
 * opening the app's website in a browser. onViewCreated fills the version label from the package
 * manager and hides the label if the lookup fails.
 */
package com.obtalor.olimpia.ui.settings;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.bytes.DialogUtils;
import com.obtalor.olimpia.R;

import java.util.List;

public class MainSettingsFragment extends Fragment {
    /**
     * Checks that some activity can handle the VIEW intent before starting it. If none matches, a
     * not-found dialog is shown and nothing is started.
     */
    private void openWebsite() {
        String url = getString(R.string.app_url);

        Intent loadUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        List<ResolveInfo> activities = getActivity().getPackageManager().queryIntentActivities(loadUrl, PackageManager.MATCH_DEFAULT_ONLY);

        if (activities.size() > 0) {
            startActivity(loadUrl);
        } else {
            DialogUtils.showMessageDialog(getActivity(), getString(R.string.not_found), null);
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ListView menu = (ListView) view.findViewById(R.id.list_view);
        // The order of this array sets the positions that the click switch below relies on.
        String items[] = {
                getString(R.string.profiles_title),
                getString(R.string.about_label),
                getString(R.string.temperature_selection)
        };

        menu.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.generic_list_row, R.id.name_label, items));
        menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SettingsActivity settingsActivity = (SettingsActivity) getActivity();
                SettingsActivity.SettingsPage nextRoute = null;

                switch (position) {
                    case 0: nextRoute = SettingsActivity.SettingsPage.SELECT_DEVICE; break;
                    // Position 1 opens the website and returns, so no page is pushed.
                    case 1: openWebsite(); return;
                    case 2: nextRoute = SettingsActivity.SettingsPage.SETTINGS_MEASUREMENT_SYSTEM; break;
                }

                // nextRoute stays null for any position the switch does not match, so nothing is
                // pushed.
                if (nextRoute != null) {
                    settingsActivity.pushPage(nextRoute);
                }
            }
        });

        TextView version = (TextView) view.findViewById(R.id.app_version);

        try {
            // Looks up this app's own package info with flags 0 to read its versionName.
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version.setText(getString(R.string.slug_label, packageInfo.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // When the lookup fails, the version label is hidden.
            version.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_settings, parent, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((SettingsActivity) getActivity()).setTitle(getString(R.string.more_label));
    }
}
