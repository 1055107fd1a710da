/*
 * The first settings tab: it shows key/value settings read from the device as a read-only list.
 * Data comes from the parent TabbedPagerFragment through loadSettings, is cached in items, and
 * becomes one PairRowBinder row per KeyValue. reload runs on every resume but fetches only while
 * items is null. As a result the first display loads once, and later resumes reuse the cache until
 * pull-to-refresh clears it.
 */
package app.ui.settings;

import app.adapter.PairRowBinder;
import listing.ItemAdapter;
import model.KeyValue;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;

public class SettingListFragment extends RefreshableFragment {
    private ItemAdapter adapter;
    /**
     * Holds KeyValue objects. Null means the next reload must fetch.
     */
    private List items;
    private TabbedPagerFragment host;

    /**
     * Clears and refills the adapter in list order, then notifies once so the list redraws a
     * single time.
     */
    private void populateAdapter() {
        this.adapter.clearItems();
        for (KeyValue setting : (List<KeyValue>) this.items) {
            this.adapter.addItem(new PairRowBinder(setting));
        }
        this.adapter.notifyDataSetChanged();
    }

    public static SettingListFragment newInstance() {
        return new SettingListFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);
        ListView listView = (ListView) view.findViewById(2131296515);
        this.adapter = new ItemAdapter(getActivity());
        listView.setAdapter(this.adapter);
        final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) view.findViewById(2131296715);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Stops the swipe spinner immediately and drops the cache so reload goes back to
                // the host, whose progress dialog covers the wait.
                refreshLayout.setRefreshing(false);
                SettingListFragment.this.items = null;
                SettingListFragment.this.reload();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onResume, so host is set whenever reload is called from there.
        this.host = (TabbedPagerFragment) getParentFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        return inflater.inflate(2131492899, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        reload();
    }

    @Override
    void reload() {
        // A failed load never calls the callback, so items stays null and the next resume, tab
        // selection or refresh tries again.
        if (this.items == null) {
            this.host.loadSettings(new TabbedPagerFragment.SettingListCallback() {
                @Override
                public void onResult(List items) {
                    SettingListFragment.this.items = items;
                    SettingListFragment.this.populateAdapter();
                }
            });
        }
    }
}
