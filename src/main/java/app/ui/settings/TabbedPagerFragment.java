/*
 * Hosts the two settings tabs in a view pager and performs the device reads they display.
 * onViewCreated puts SettingListFragment first and ParameterListFragment second, and selecting a
 * tab calls that tab's reload. The tabs call back into loadSettings or loadParameters. Each shows
 * a blocking progress dialog, enqueues a request on RequestManager, turns the reply bytes into a
 * list through a factory, and hands it to the tab's callback. On error or timeout, the progress is
 * dismissed and the activity's error dialog appears. The callback is then not called, so the tab
 * can retry later.
 */
package app.ui.settings;

import R.TimedRawCommand;
import R.TimedRawReplyCommand;

import app.bytes.ItemListFactory;
import app.bytes.SettingListFactory;
import app.channel.RequestManager;
import app.pager.TabPagerAdapter;
import protocol.PairingRequest;
import protocol.PairingResponse;
import failures.Failure;
import base.BaseFragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtalor.olimpia.ui.advanced.AdvancedServiceActivity;
import com.obtalor.olimpia.widget.OlimpiaViewPager;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class TabbedPagerFragment extends BaseFragment {
    /**
     * Set in onAttach and used for the protocol version check and for error dialogs.
     */
    private AdvancedServiceActivity activity;
    private RefreshableFragment firstTab;
    private TabPagerAdapter pagerAdapter;
    private RefreshableFragment secondTab;
    private TabLayout tabLayout;

    public interface ParameterListCallback {
        void onResult(List items);
    }

    public interface SettingListCallback {
        void onResult(List items);
    }

    /**
     * Enables or disables every tab header in the strip, so that with false, taps on tab titles do
     * nothing.
     */
    private void setTabsEnabled(TabLayout tabLayout, Boolean enabled) {
        ViewGroup tabStrip = getTabStrip(tabLayout);
        if (tabStrip != null) {
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                View tabView = tabStrip.getChildAt(i);
                if (tabView != null) {
                    tabView.setEnabled(enabled.booleanValue());
                }
            }
        }
    }

    public static TabbedPagerFragment newInstance() {
        return new TabbedPagerFragment();
    }

    /**
     * The tab views live in the TabLayout's first child. If that child is missing or is not a
     * ViewGroup, null is returned and setTabsEnabled does nothing.
     */
    private ViewGroup getTabStrip(TabLayout tabLayout) {
        View tabStrip;
        if (tabLayout != null && tabLayout.getChildCount() > 0 && (tabStrip = tabLayout.getChildAt(0)) != null && (tabStrip instanceof ViewGroup)) {
            return (ViewGroup) tabStrip;
        }
        return null;
    }

    private void showMessage(String message) {
        this.activity.showErrorDialog(message);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);
        final OlimpiaViewPager viewPager = view.findViewById(2131296589);
        this.tabLayout = view.findViewById(2131296716);
        this.tabLayout.setupWithViewPager(viewPager);
        // The titles must be added in the same order as the fragments below, because position 0
        // pairs the first title with the settings tab.
        List<String> titles = new ArrayList<>();
        titles.add(getString(2131755320));
        titles.add(getString(2131755319));
        this.pagerAdapter = new TabPagerAdapter(getChildFragmentManager(), titles);
        this.firstTab = SettingListFragment.newInstance();
        this.secondTab = ParameterListFragment.newInstance();
        this.pagerAdapter.addFragment(this.firstTab);
        this.pagerAdapter.addFragment(this.secondTab);
        viewPager.setAdapter(this.pagerAdapter);
        // With version 1, swiping is off and tabs are disabled, leaving the user on the first tab.
        // With version 0, both work. Any other version, such as 2, allows swiping but not tab
        // taps.
        if (this.activity.getProtocolVersion() == 1) {
            viewPager.disableSwipe();
        }
        setTabsEnabled(this.tabLayout, Boolean.valueOf(this.activity.getProtocolVersion() == 0));
        this.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            // The cast assumes every page is a RefreshableFragment. The tab's reload decides
            // whether a fetch actually happens.
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                ((RefreshableFragment) TabbedPagerFragment.this.pagerAdapter.getFragment(tab.getPosition())).reload();
            }
        });
    }

    @Override
    public void onShown() {
    }

    @Override
    public void onMessage(String message) {
    }

    /**
     * The progress dialog opens before the request is queued and is closed on every outcome that
     * comes back. The reply is parsed by ItemListFactory before the callback receives the list.
     */
    public void loadParameters(final ParameterListCallback callback) {
        final ProgressDialog progress = ProgressDialog.show(getActivity(), null, getString(2131755280));
        PairingRequest command = new TimedRawReplyCommand();
        command.setErrorListener(new PairingRequest.ErrorListener() {
            @Override
            public void onError(PairingRequest request, PairingResponse response, Failure failure) {
                progress.dismiss();
                TabbedPagerFragment.this.showMessage(TabbedPagerFragment.this.getString(2131755318));
            }

            @Override
            public void onTimeout(PairingRequest request) {
                progress.dismiss();
                TabbedPagerFragment.this.showMessage(TabbedPagerFragment.this.getString(2131755318));
            }
        });
        command.setResponseListener(new PairingRequest.ResponseListener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
                List items = ItemListFactory.createItemList(getActivity(), response);
                progress.dismiss();
                callback.onResult(items);
            }
        });
        RequestManager.getInstance().enqueue(command);
    }

    /**
     * Works the same as loadParameters, but with a TimedRawCommand and SettingListFactory, so it
     * produces the KeyValue list for the settings tab.
     */
    public void loadSettings(final SettingListCallback callback) {
        final ProgressDialog progress = ProgressDialog.show(getActivity(), null, getString(2131755280));
        PairingRequest command = new TimedRawCommand();
        command.setErrorListener(new PairingRequest.ErrorListener() {
            @Override
            public void onError(PairingRequest request, PairingResponse response, Failure failure) {
                progress.dismiss();
                TabbedPagerFragment.this.showMessage(TabbedPagerFragment.this.getString(2131755318));
            }

            @Override
            public void onTimeout(PairingRequest request) {
                progress.dismiss();
                TabbedPagerFragment.this.showMessage(TabbedPagerFragment.this.getString(2131755318));
            }
        });
        command.setResponseListener(new PairingRequest.ResponseListener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
                List items = SettingListFactory.createSettingList(getActivity(), response);
                progress.dismiss();
                callback.onResult(items);
            }
        });
        RequestManager.getInstance().enqueue(command);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must be an AdvancedServiceActivity. Any other context makes this cast
        // throw at attach time.
        this.activity = (AdvancedServiceActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        return inflater.inflate(2131492897, container, false);
    }
}
