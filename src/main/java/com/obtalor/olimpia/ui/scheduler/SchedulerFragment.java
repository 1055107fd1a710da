/*
 * Shows the schedule of the activity's selected day: a graph, two slot cards, a day picker and a
 * title. A button reads Save or Back depending on whether the edited schedule differs from the
 * loaded one. All schedule state lives in SchedulerActivity, and every refresh reads slots and
 * selectedDay from it again. On resume the fragment loads the schedule if none exists yet;
 * otherwise it redraws. Leaving with changes asks the user to save or discard. Saving sends the
 * local time, then the schedule, and then goes back, with discardConfirmed letting that back press
 * through.
 */
package com.obtalor.olimpia.ui.scheduler;

import R.LongPayloadCommand;
import R.MappedRecordCommand;

import protocol.PairingRequest;
import protocol.PairingResponse;

import failures.Failure;

import app.bytes.DialogUtils;
import app.bytes.LevelTable;
import app.bytes.ModeResources;
import app.bytes.TimeFormats;

import app.channel.RequestManager;

import model.SchedulerDay;
import model.SchedulerZone;

import com.obtalor.olimpia.R;
import com.obtalor.olimpia.widget.SchedulerDaysWidget;
import com.obtalor.olimpia.widget.SchedulerGraphWidget;

import base.BaseFragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SchedulerFragment extends BaseFragment {

    /**
     * Set after a discard or a successful save. It makes canGoBack return true so the following
     * onBackPressed leaves without asking again, and nothing in this fragment clears it.
     */
    private boolean discardConfirmed;
    private SchedulerActivity activity;
    private SchedulerGraphWidget graph;
    /**
     * Shown once by syncSchedule and dismissed by whichever of the two chained requests ends the
     * save, whether by success or by error.
     */
    private ProgressDialog progressDialog;

    /**
     * Fills one slot card. A missing zone or an unused slot shows the empty placeholder, hides the
     * content and stops early.
     */
    private void bindSlotCard(View root, SchedulerZone zone) {

        TextView empty = root.findViewById(R.id.scheduler_slot_empty);
        RelativeLayout content = root.findViewById(R.id.scheduler_slot_content);
        TextView temperature = root.findViewById(R.id.scheduler_temperature);
        ImageView mode = root.findViewById(R.id.scheduler_mode);
        TextView startTime = root.findViewById(R.id.scheduler_start_time);
        TextView endTime = root.findViewById(R.id.scheduler_end_time);

        // Mode 0xff marks an unused slot
        empty.setVisibility(zone == null || zone.getMode() == 0xff ? View.VISIBLE : View.GONE);
        content.setVisibility(zone == null || zone.getMode() == 0xff ? View.GONE : View.VISIBLE);

        if (zone == null || zone.getMode() == 0xff)
            return;

        mode.setImageResource(ModeResources.getFanIcon(zone.getMode()));
        startTime.setText(getString(R.string.scheduler_start_at, TimeFormats.formatTime(requireContext(), zone.getStartDate())));
        endTime.setText(getString(R.string.scheduler_end_at, TimeFormats.formatTime(requireContext(), zone.getEndDate())));

        // The zone's temperature value is resolved to a number and printed with no decimals; for
        // example, 21.6 becomes "22".
        double degrees = LevelTable.resolveLevel(requireContext(), zone.getTemperature());
        String value = String.format(Locale.getDefault(), "%.0f", degrees);

        // Modes above 1 show a fixed target temperature label instead of the level; modes 0 and 1
        // show the formatted value.
        temperature.setText(zone.getMode() > 1 ? requireContext().getString(R.string.target_temperature) :
                getString(R.string.level_scheduler, value));

    }
    /**
     * A day missing from the map leaves both cards empty. Zones one and two fill cards one and
     * two.
     */
    private void refreshCards() {

        SchedulerDay day = (SchedulerDay) activity.getSlots().get(activity.getSelectedDay());

        bindSlotCard(getView().findViewById(R.id.scheduler_slot_1),
                day == null ? null : day.getFirstZone());
        bindSlotCard(getView().findViewById(R.id.scheduler_slot_2),
                day == null ? null : day.getSecondZone());

    }
    private void loadSchedule() {

        activity.loadSchedule(new SchedulerActivity.OnLoadedListener() {

            @Override
            public void onLoaded() {
                refreshUi();
            }
        });
    }
    /**
     * The positive button starts the save chain. Any other button discards: it sets the flag
     * first, so the back press it triggers passes canGoBack.
     */
    private void confirmDiscard() {

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (which == DialogInterface.BUTTON_POSITIVE) {
                    syncSchedule();
                }
                else {
                    discardConfirmed = true;
                    requireActivity().onBackPressed();
                }
            }
        };
        DialogUtils.showTwoButtonDialog(requireActivity(),
                getString(R.string.scheduler_alert),
                getString(R.string.scheduler_alert_save),
                getString(R.string.scheduler_alert_discard),
                listener);
    }
    /**
     * Sends the editable slots map. A response closes the dialog, marks the exit as confirmed and
     * goes back, so the screen leaves only after the device answers.
     */
    private void saveSchedule() {

        PairingRequest request = new MappedRecordCommand(activity.getSlots());

        request.setErrorListener(new PairingRequest.ErrorListener() {

            @Override
            public void onError(PairingRequest request, PairingResponse response, Failure error) {
                progressDialog.dismiss();
                DialogUtils.showMessageDialog(requireActivity(), getString(R.string.scheduler_save_error), null);
            }

            @Override
            public void onTimeout(PairingRequest request) {
                progressDialog.dismiss();
                DialogUtils.showMessageDialog(requireActivity(), getString(R.string.scheduler_save_error), null);
            }
        });
        request.setResponseListener(new PairingRequest.ResponseListener<Boolean>() {

            @Override
            public void onResponse(Boolean data) {

                progressDialog.dismiss();
                discardConfirmed = true;
                requireActivity().onBackPressed();

            }
        });
        RequestManager.getInstance().enqueue(request);
    }
    /**
     * Step one of saving. The progress dialog appears here, and saveSchedule runs only after the
     * time request succeeds; if the time request fails, the schedule is never sent.
     */
    private void syncSchedule() {

        progressDialog = ProgressDialog.show(requireActivity(), null, getString(R.string.scheduler_load));

        // Sends the current local time first, then saves the schedule
        long time = new Date().getTime();
        int offset = TimeZone.getDefault().getOffset(time);
        PairingRequest request = new LongPayloadCommand(time + offset);

        request.setErrorListener(new PairingRequest.ErrorListener() {

            @Override
            public void onError(PairingRequest request, PairingResponse response, Failure error) {
                progressDialog.dismiss();
                DialogUtils.showMessageDialog(requireActivity(), getString(R.string.scheduler_save_error), null);
            }

            @Override
            public void onTimeout(PairingRequest request) {
                progressDialog.dismiss();
                DialogUtils.showMessageDialog(requireActivity(), getString(R.string.scheduler_save_error), null);
            }
        });
        request.setResponseListener(new PairingRequest.ResponseListener<Boolean>() {

            @Override
            public void onResponse(Boolean data) {
                saveSchedule();
            }
        });
        RequestManager.getInstance().enqueue(request);

    }
    private void setTitle(String title) {
        ((TextView) getView().findViewById(R.id.scheduler_title)).setText(title);
    }
    /**
     * The graph receives the selected day, or null if the map has no entry for it.
     */
    private void applySlot() {

        SchedulerDay day = (SchedulerDay) activity.getSlots().get(activity.getSelectedDay());

        graph.setSchedulerSlot(day);
    }
    private void updateSaveButton() {

        TextView text = getView().findViewById(R.id.btn_back_scheduler);
        text.setText(getString(activity.hasChanges() ? R.string.action_save : R.string.action_back));

    }
    /**
     * Called after the first load, on every day change and on every resume once slots exist, so
     * returning from the editor shows its edits.
     */
    private void refreshUi() {

        updateSaveButton();
        applySlot();
        refreshCards();

    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        graph = view.findViewById(R.id.scheduler_graph);

        // The selected day indexes this array both for the title here and in the day listener
        // below, so day indices must stay within it.
        final String[] daysOfWeek = getResources().getStringArray(R.array.days_of_week);
        SchedulerDaysWidget days = view.findViewById(R.id.scheduler_days);

        days.setSelectedDay(activity.getSelectedDay());
        days.setListener(new SchedulerDaysWidget.OnDaySelectedListener() {

            @Override
            public void onDaySelected(int index) {

                // The activity keeps the chosen day, so other fragments and later resumes see the
                // same day.
                activity.setSelectedDay(index);
                setTitle(daysOfWeek[index]);
                refreshUi();
            }
        });
        view.findViewById(R.id.btn_back_scheduler).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (activity.hasChanges()) {
                    confirmDiscard();
                }
                else {
                    requireActivity().onBackPressed();
                }
            }
        });
        // Tapping the first slot card opens the entry editor as a new back stack entry; this
        // fragment comes back through onResume when it is popped.
        view.findViewById(R.id.scheduler_slot_card_1).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.showEntryEditor();
            }
        });
        view.findViewById(R.id.scheduler_slot_copy).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.showCopyDaysFragment();
            }
        });
        setTitle(daysOfWeek[activity.getSelectedDay()]);
    }

    /**
     * Called from SchedulerActivity.onBackPressed. With changes, it shows the save or discard
     * prompt and blocks this back press; the dialog decides what happens next.
     */
    @Override
    public boolean canGoBack() {

        if (discardConfirmed)
            return true;

        if (activity.hasChanges()) {

            confirmDiscard();
            return false;
        }
        return super.canGoBack();
    }
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        // The host is cast to SchedulerActivity, so this fragment only works inside that activity;
        // a different host throws ClassCastException.
        this.activity = (SchedulerActivity) context;
    }

    @Override
    public void onMessage(String key) {

    }

    @Override
    public void onRefresh() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_scheduler, container, false);
    }

    @Override
    public void onResume() {

        super.onResume();

        // A null map means no load has happened yet; the load's callback redraws when it finishes.
        if (activity.getSlots() == null) {
            loadSchedule();
        }
        else {
            refreshUi();
        }
    }
}
