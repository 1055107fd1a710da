/*
 * The second settings tab: it lists the device's adjustable parameters and sends a new value for
 * one of them. Parameters come from the parent TabbedPagerFragment through loadParameters, are
 * cached in items, and are turned into rows by populateAdapter. reload fetches only while that
 * cache is null, so pull-to-refresh clears it first. Unlike the settings tab it does not reload on
 * resume, so data arrives when the host's tab listener calls reload. Tapping a row opens
 * ParameterEditDialog, whose result is queued as an AddressedByteCommand on RequestManager. The
 * stored level and the list change only after the device replies.
 */
package app.ui.settings;

import R.AddressedByteCommand;

import app.adapter.CountRowBinder;
import app.bytes.DialogUtils;
import app.channel.RequestManager;
import listing.AdapterItem;
import listing.ItemAdapter;
import model.ProtocolCode;
import protocol.PairingRequest;
import protocol.PairingResponse;
import failures.Failure;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;

public class ParameterListFragment extends RefreshableFragment {
    private ItemAdapter adapter;
    /**
     * Holds ProtocolCode objects from the host. Null means nothing is loaded yet and the next
     * reload must fetch.
     */
    private List items;
    /**
     * Set in onAttach. The parent fragment must be a TabbedPagerFragment or the cast throws.
     */
    private TabbedPagerFragment host;

    /**
     * Rebuilds the rows from scratch in list order, one CountRowBinder per parameter, and notifies
     * the list view only once at the end.
     */
    private void populateAdapter() {
        this.adapter.clearItems();
        for (ProtocolCode parameter : (List<ProtocolCode>) this.items) {
            this.adapter.addItem(new CountRowBinder(parameter));
        }
        this.adapter.notifyDataSetChanged();
    }

    public static ParameterListFragment newInstance() {
        return new ParameterListFragment();
    }

    private void showParameterDialog(ProtocolCode parameter) {
        ParameterEditDialog.newInstance(parameter, new ParameterEditDialog.ValueListener() {
            @Override
            public void onValueSelected(ProtocolCode parameter, byte value) {
                ParameterListFragment.this.applyParameter(parameter, value);
            }
        }).show(getChildFragmentManager(), "parameter-dialog");
    }

    /**
     * On any reply the local level takes the sent value and the row redraws; the Boolean content
     * is not inspected. On error or timeout the same message is shown and the level keeps its old
     * value.
     */
    private void applyParameter(final ProtocolCode parameter, final byte value) {
        PairingRequest command = new AddressedByteCommand(parameter, value);
        command.setResponseListener(new PairingRequest.ResponseListener<Boolean>() {
            @Override
            public void onResponse(Boolean response) {
                parameter.setLevel(value);
                ParameterListFragment.this.adapter.notifyDataSetChanged();
            }
        });
        command.setErrorListener(new PairingRequest.ErrorListener() {
            @Override
            public void onError(PairingRequest request, PairingResponse response, Failure failure) {
                DialogUtils.showMessageDialog(ParameterListFragment.this.getActivity(), ParameterListFragment.this.getString(2131755158), null);
            }

            @Override
            public void onTimeout(PairingRequest request) {
                DialogUtils.showMessageDialog(ParameterListFragment.this.getActivity(), ParameterListFragment.this.getString(2131755158), null);
            }
        });
        RequestManager.getInstance().enqueue(command);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.host = (TabbedPagerFragment) getParentFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        ListView listView = (ListView) view.findViewById(2131296515);
        this.adapter = new ItemAdapter(getActivity());
        listView.setAdapter(this.adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // Every row comes from populateAdapter as a CountRowBinder wrapping a
                // ProtocolCode, which is what the two casts rely on.
                AdapterItem item = (CountRowBinder) ParameterListFragment.this.adapter.getItem(position);
                ParameterListFragment.this.showParameterDialog((ProtocolCode) item.getData());
            }
        });
        final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) view.findViewById(2131296715);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is stopped at once, because the host shows its own progress
                // dialog while loading.
                refreshLayout.setRefreshing(false);
                // Clears the cache so the reload below actually asks the host again.
                ParameterListFragment.this.items = null;
                ParameterListFragment.this.reload();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        return inflater.inflate(2131492896, container, false);
    }

    @Override
    void reload() {
        // Without this guard, every tab selection would refetch. With it, the first result is
        // reused until a refresh clears it.
        if (this.items == null) {
            this.host.loadParameters(new TabbedPagerFragment.ParameterListCallback() {
                @Override
                public void onResult(List items) {
                    ParameterListFragment.this.items = items;
                    ParameterListFragment.this.populateAdapter();
                }
            });
        }
    }
}
