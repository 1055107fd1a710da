/*
 * Shows a paged list of notifications for the stored devices that DeviceManager knows about.
 * fetchNotifications collects their machine IDs, finds the user linked to the first one the
 * repository can match, and requests page currentPage from MachineApiClient. Each successful page
 * is appended to notifications, advances currentPage and rebuilds the list. The footer button
 * loads the next page, and swipe-to-refresh resets to page 1. Each success also saves the
 * notification time and turns the alarm flag off.
 */
package com.obtalor.olimpia.ui;

import responses.NotificationsResponse;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import api.ResponseCallback;

import listing.ItemAdapter;

import app.adapter.AlarmRowBinder;
import app.bytes.DeviceManager;
import app.bytes.DialogUtils;
import app.model.ClimaDevice;

import com.obtalor.olimpia.R;
import com.obtalor.olimpia.service.DeviceRepository;
import com.obtalor.olimpia.service.MachineApiClient;

import model.MachineEvent;
import model.MachineSlot;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NotificationActivity extends BaseActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    private static DeviceRepository deviceRepository = DeviceRepository.getInstance();
    private MachineApiClient notificationService = MachineApiClient.getInstance();

    /**
     * Notification time saved by an earlier visit, read once in onCreate and handed to every row
     * binder. It stays null when no time was saved.
     */
    private Date lastUpdate;

    /**
     * Holds every page loaded since the last refresh; updateList rebuilds all rows from it.
     */
    private List notifications = new ArrayList();

    /**
     * currentPage is the next page to request. The footer hides once it passes lastPage, for
     * example after page 3 of 3 it becomes 4 and 4 > 3 hides the button.
     */
    private int currentPage = 1;
    private int lastPage = 1;

    private ItemAdapter adapter;
    private View footerView;

    private void updateList() {
        adapter.clearItems();

        for (MachineEvent notification : (List<MachineEvent>) notifications) {
            adapter.addItem(new AlarmRowBinder(notification, lastUpdate));
        }

        adapter.notifyDataSetChanged();

        // With no page info, lastPage is 1, so the footer hides after the first page.
        footerView.setVisibility(currentPage > lastPage ? View.INVISIBLE : View.VISIBLE);
    }

    private void fetchNotifications() {

        MachineSlot user = null;
        List devices = deviceRepository.getDeviceList();

        List serialNumbers = new ArrayList();
        for (ClimaDevice device : (List<ClimaDevice>) devices) {
            if (DeviceManager.getInstance().hasDevice(device)) {

                // The user comes from the first device the repository can match, while every
                // device known to DeviceManager adds its machine ID.
                if (user == null)
                    user = deviceRepository.findUser(device.getMachineId());
                serialNumbers.add(device.getMachineId());
            }
        }

        // Without a matching user or any known device there is nothing to request; confirming the
        // message closes the screen.
        if (user == null || serialNumbers.isEmpty()) {
            DialogUtils.showMessageDialog(this, getString(R.string.register_required), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });
            return;
        }

        // The dialog is dismissed on both the success and the error path.
        ProgressDialog progress = ProgressDialog.show(this, null, getString(R.string.loading_msg));

        notificationService.getNotifications(user, serialNumbers, currentPage, new ResponseCallback() {

            @Override
            public void onSuccess(Object input) {
                handleResponse((NotificationsResponse) input);
            }

            @Override
            public void onError(String errorMessage, Integer code) {
                progress.dismiss();
                DialogUtils.showMessageDialog(NotificationActivity.this, errorMessage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });
            }

            void handleResponse(NotificationsResponse response) {

                // Saving happens on every successful page, but lastUpdate keeps the value read in
                // onCreate, so rows loaded later still compare against that earlier time.
                NotificationActivity.deviceRepository.saveNotificationTime();

                progress.dismiss();

                DeviceRepository.setAlarmEnabled(NotificationActivity.this, false);

                notifications.addAll(response.items);
                // The page counter advances only on success, so after an error the footer button
                // asks for the same page again.
                lastPage = (response.pageInfo != null ? response.pageInfo.lastPage : 1);
                currentPage++;

                updateList();
            }

        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        // Saved time from an earlier visit; null leaves lastUpdate unset.
        Long time = deviceRepository.getNotificationTime();
        if (time != null) {
            lastUpdate = new Date(time);
        }

        View emptyView = findViewById(R.id.empty_view);
        ListView listView = findViewById(R.id.list_view);
        listView.setEmptyView(emptyView);

        // The footer is added before setAdapter, which older ListView versions require for footers
        // to show.
        footerView = getLayoutInflater().inflate(R.layout.list_view_footer, listView, false);

        Button button = footerView.findViewById(R.id.load_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fetchNotifications();
            }
        });
        listView.addFooterView(footerView);

        adapter = new ItemAdapter(this);
        listView.setAdapter(adapter);

        final SwipeRefreshLayout swipeLayout = findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner stops at once; the progress dialog in fetchNotifications shows
                // loading instead.
                swipeLayout.setRefreshing(false);

                // Clearing the list and resetting to page 1 makes the fetch replace the list
                // instead of appending to it.
                notifications.clear();
                currentPage = 1;

                fetchNotifications();
            }
        });

        fetchNotifications();
    }
}
