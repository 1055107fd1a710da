/*
 * Shows one climate device and drives it through the DeviceManager and RequestManager singletons.
 * onCreate picks the device from the intent extras, the saved selection or the first stored
 * device, then wires the controls. Each command passes a ResultListener whose errors lead to a
 * shared error dialog. onResume calls refreshDevice, which either reconnects through syncDevice or
 * re-registers this activity for events; status then arrives in onDeviceChanged and is redrawn by
 * refreshView. The dialog field, the loading overlay and the current device are shared by all
 * these paths, so a new dialog always replaces the old one.
 */
package com.obtalor.olimpia.ui;

import app.ui2.ThreadUtils;

import app.bytes.ConnectionUtils;
import app.bytes.DeviceManager;
import app.bytes.DialogUtils;
import util.DisplayUtils;
import app.bytes.LabelUtils;
import app.bytes.LevelTable;
import app.bytes.ModeResources;

import app.channel.RequestManager;
import app.model.ClimaDevice;
import model.Machine;
import model.MachineSlot;
import helpers.DevicePopup;
import helpers.LoadingHelper;
import api.ResponseCallback;
import failures.Failure;
import protocol.PairingRequest;
import listeners.ConnectionListener;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtalor.olimpia.R;
import com.obtalor.olimpia.push.OlimpiaPushNotificationService;
import com.obtalor.olimpia.service.DeviceRepository;
import com.obtalor.olimpia.ui.installation.InstallationActivity;
import com.obtalor.olimpia.ui.scheduler.SchedulerActivity;
import com.obtalor.olimpia.ui.settings.SettingsActivity;
import com.obtalor.olimpia.widget.AlarmWidget;
import com.obtalor.olimpia.widget.BgColorWidget;
import com.obtalor.olimpia.widget.MessageWidget;
import com.obtalor.olimpia.widget.OlimpiaBottomBar;
import com.obtalor.olimpia.widget.OlimpiaSeekBar;
import com.obtalor.olimpia.widget.TemperatureWidget;

import java.util.List;
import java.util.Locale;

/**
 * The overridden link, device and failure callbacks further down are how the connection layer
 * reports back. refreshDevice and onLinkReady register this instance with DeviceManager and
 * RequestManager, and onPause removes it again.
 */
public class DetailActivity extends ConnectionActivity implements ConnectionListener {

	/**
	 * Screen state depends on the status snapshot: while it is null, refreshView and
	 * showPowerDialog draw or do nothing. onConnectionFailed can set the device itself to null
	 * until onDeviceSelected supplies another.
	 */
	private ClimaDevice device;
	/**
	 * The list size drives two rules: the picker needs at least two devices, and the header shows
	 * the spinner icon only when there are more than one.
	 */
	private List devices;
	/**
	 * Set false only while the scheduler is open, and restored by onActivityResult with request
	 * 1001, so the connection survives that trip.
	 */
	private boolean disconnectOnPause = true;
	/**
	 * Both are created in onCreate before bindViews, because every seek bar commit reposts
	 * sendTemperature on this handler.
	 */
	private Handler handler;
	private Runnable sendTemperature;
	private OlimpiaBottomBar bottomBar;
	/**
	 * This is the single dialog on screen; each path that shows a new one calls dismissDialog
	 * first so dialogs do not stack.
	 */
	private Dialog dialog;
	/**
	 * Kept so that a tap while the popup is still showing does not open a second one.
	 */
	private DevicePopup popup;
	private LoadingHelper loadingHelper = new LoadingHelper();

	/**
	 * Any exception from dismiss is swallowed, so callers can call this at any moment. The field
	 * is not cleared, so a later call dismisses the same dialog again.
	 */
	private void dismissDialog() {
		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (Exception ignored) {
			}
		}
	}

	private void hideLoading() {
		loadingHelper.hide();
	}

	/**
	 * Used by the refresh button. Success does nothing here, so the reconnect overlay stays up
	 * until onDeviceChanged hides it or the 25-second timeout in showLoading fires.
	 */
	private DeviceManager.ResultListener<Boolean> refreshListener = new DeviceManager.ResultListener<Boolean>() {
		@Override
		public void onResult(Boolean result) {
		}

		@Override
		public void onError(PairingRequest pairingRequest, Failure error) {
			showConnectionError();
		}
	};


	/**
	 * The dialog work is posted to the main thread because device callbacks may arrive on other
	 * threads. Tapping OK disconnects and runs syncDevice, rebuilding the link from scratch.
	 * keepAlive runs straight away on the caller's thread, without waiting for the user.
	 */
	private void showConnectionError() {
		ThreadUtils.runOnMainThread(this, new Runnable() {
			@Override
			public void run() {
				hideLoading();
				dismissDialog();
				dialog = DialogUtils.showMessageDialog(DetailActivity.this, getString(R.string.device_result_hud_failed),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								disconnect();
								syncDevice();
							}
						});
			}
		});
		DeviceManager.getInstance().keepAlive();
	}

	/**
	 * Used by the schedule button; success is silent, and only errors are handled.
	 */
	private DeviceManager.ResultListener<Boolean> refreshCallback = new DeviceManager.ResultListener<Boolean>() {
		@Override
		public void onResult(Boolean result) {
		}

		@Override
		public void onError(PairingRequest pairingRequest, Failure error) {
			showConnectionError();
		}
	};

	/**
	 * Used after a flap change to ask for a status refresh.
	 */
	private DeviceManager.ResultListener<Boolean> modeCallback = new DeviceManager.ResultListener<Boolean>() {
		@Override
		public void onResult(Boolean status) {
		}

		@Override
		public void onError(PairingRequest pairingRequest, Failure error) {
			showConnectionError();
		}
	};

	/**
	 * On success it shows the target temperature held in the current snapshot at that moment,
	 * passed through LevelTable, not the value that was sent.
	 */
	private DeviceManager.ResultListener<Boolean> temperatureCallback = new DeviceManager.ResultListener<Boolean>() {
		@Override
		public void onResult(Boolean result) {
			if (device.getStatusSnapshot() != null) {
				showMessage(LabelUtils.getTemperatureText(DetailActivity.this, LevelTable.resolveLevel(DetailActivity.this, device.getStatusSnapshot().getTargetTemp())));
			}
		}

		@Override
		public void onError(PairingRequest pairingRequest, Failure error) {
			showConnectionError();
		}
	};

	/**
	 * Shared by both fan-speed paths in the bottom bar.
	 */
	private DeviceManager.ResultListener<Boolean> stateCallback = new DeviceManager.ResultListener<Boolean>() {
		@Override
		public void onResult(Boolean result) {
		}

		@Override
		public void onError(PairingRequest pairingRequest, Failure error) {
			showConnectionError();
		}
	};

	/**
	 * switchOff uses this to read a temperature from the device; the result is hidden behind the
	 * overlay and then drawn by updateTemperature.
	 */
	private DeviceManager.ResultListener<Double> powerOffCallback = new DeviceManager.ResultListener<Double>() {
		@Override
		public void onResult(Double temperature) {
			hideLoading();
			updateTemperature(temperature);
		}

		@Override
		public void onError(PairingRequest pairingRequest, Failure error) {
			showConnectionError();
		}
	};

	/**
	 * Both outcomes only close the overlay; a failed power toggle shows no error dialog.
	 */
	private DeviceManager.ResultListener<Boolean> powerToggleCallback = new DeviceManager.ResultListener<Boolean>() {
		@Override
		public void onResult(Boolean result) {
			hideLoading();
		}

		@Override
		public void onError(PairingRequest pairingRequest, Failure error) {
			hideLoading();
		}
	};

	/**
	 * Called once from onCreate after handler and sendTemperature exist. It wires every control on
	 * the screen to a DeviceManager request or to navigation.
	 */
	private void bindViews() {
		findViewById(R.id.detail_schedule_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a link it goes straight to the error dialog instead of sending a request
				// that cannot succeed.
				if (!RequestManager.getInstance().isConnected()) {
					showConnectionError();
				} else {
					showLoading(getString(R.string.loader_hud_sync));
					DeviceManager.getInstance().requestSchedule(refreshCallback);
				}
			}
		});
		findViewById(R.id.detail_power_off_text).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On the cloud transport the user must confirm a message before switchOff
				// runs.
				if (isConnected() && RequestManager.getInstance().isCloudTransport()) {
					hideLoading();
					dismissDialog();
					dialog = DialogUtils.showMessageDialog(DetailActivity.this, getString(R.string.detail_remote_system),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									switchOff();
								}
							});
				} else {
					switchOff();
				}
			}
		});
		((TextView)findViewById(R.id.device_name)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDevicePicker();
			}
		});
		// Starts in FAN colours before any status has arrived; applyMode later animates to the
		// real mode.
		BgColorWidget background = findViewById(R.id.detail_background);
		background.applyModeImmediately(ClimaDevice.Mode.FAN);
		applyModeColor(ClimaDevice.Mode.FAN);

		final TemperatureWidget temperatureWidget = findViewById(R.id.detail_temperature_value);
		final ImageButton power = findViewById(R.id.detail_power_button);
		final OlimpiaSeekBar seekbar = findViewById(R.id.detail_seek);

		// The widget stays inactive and the seek bar takes no input until applyMode enables both
		// for heating or cooling.
		temperatureWidget.deactivate();
		// The +/- buttons move the seek bar along with the displayed temperature
		temperatureWidget.setButtonListener(new TemperatureWidget.OnTemperatureChangeListener() {
			@Override
			public void onTemperatureChanged(double value) {
				seekbar.setTemperature(value);
			}
		});
		power.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPowerDialog();
			}
		});

		seekbar.disableInput();
		// Dragging only updates the display; nothing is sent until the value is committed.
		seekbar.setOnValueChangeListener(new OlimpiaSeekBar.SeekBarListener() {
			@Override
			public void onValueChanged(float value) {
				temperatureWidget.updateView(value);
			}

			@Override
			public void onValueCommitted(final float value) {
				ThreadUtils.runOnMainThread(DetailActivity.this, new Runnable() {
					@Override
					public void run() {
						temperatureWidget.updateView(value);
						// Removing the pending send before posting it again debounces commits. For
						// example, commits at 0 s and 0.6 s produce a single send at 1.6 s,
						// carrying the second value.
						handler.removeCallbacks(sendTemperature);
						handler.postDelayed(sendTemperature, 1000);
					}
				});
			}
		});

		// Seven seconds after each mode change a keepAlive is sent on this handler, independent of
		// whether the mode request succeeded.
		final Handler bottomBarHandler = new Handler();
		bottomBar = findViewById(R.id.detail_bottom_bar);
		bottomBar.setListener(new OlimpiaBottomBar.BottomBarListener() {
			@Override
			public void onOperatingModeChanged(ClimaDevice.Mode mode) {
				showLoading(getString(R.string.loader_hud_sync));
				sendMode(mode);
				bottomBarHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						DeviceManager.getInstance().keepAlive();
					}
				}, 7000);
			}

			@Override
			public void onFanSpeedChanged(ClimaDevice.FanSpeed speed) {
				// When disconnected, a fan-speed change is ignored without any message.
				if (RequestManager.getInstance().isConnected()) {
					DeviceManager.getInstance().setFanSpeed(speed, stateCallback);
					showMessage(LabelUtils.getFanSpeedText(DetailActivity.this, speed));
				}
			}

			// Shows the swing label first, then asks for a status refresh whose result arrives
			// through onDeviceChanged.
			@Override
			public void onFlapModeChanged(ClimaDevice.SwingMode mode) {
				showMessage(LabelUtils.getSwingText(DetailActivity.this, mode));
				DeviceManager.getInstance().refreshStatus(modeCallback);
			}

			// A fan stop is sent as the AUTO speed, and the AUTO label is shown.
			@Override
			public void onFanStopped() {
				DeviceManager.getInstance().setFanSpeed(ClimaDevice.FanSpeed.AUTO, stateCallback);
				showMessage(LabelUtils.getFanSpeedText(DetailActivity.this, ClimaDevice.FanSpeed.AUTO));
			}
		});
		findViewById(R.id.detail_button_account).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSettings();
			}
		});
		findViewById(R.id.detail_notification_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DetailActivity.this, NotificationActivity.class);
				startActivity(intent);
			}
		});
		findViewById(R.id.detail_refresh_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLoading(getString(R.string.loader_hud_reconnect));
				DeviceManager.getInstance().requestInfo(refreshListener);
			}
		});
		// A tap on the content panel leaves the bar's disabled state, the same as the first back
		// press.
		findViewById(R.id.detail_content_panel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!bottomBar.isBarEnabled()) {
					bottomBar.resetState();
				}
			}
		});
	}

	// ================================================================
	// Device selector popup
	// ================================================================

	private void showDevicePicker() {
		// Opens only with two or more devices and only when no picker is already showing.
		if (devices.size() < 2) return;
		if (popup != null && popup.isShowing()) return;

		popup = new DevicePopup(this);
		popup.setAnimationStyle(R.style.PopupAnimation);

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		// The popup is anchored 80 dp below the top of the window and centred horizontally.
		int yOffset = (int) DisplayUtils.dpToPx(this, 80);
		popup.showAtLocation(getWindow().getDecorView().getRootView(), Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, yOffset);
	}

	/**
	 * The activity finishes so that back does not return to a screen with no devices.
	 */
	private void openInstallation() {
		Intent intent = new Intent(this, InstallationActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * This path only requests a temperature reading; powerOffCallback hides the overlay and draws
	 * the value.
	 */
	private void switchOff() {
		showLoading(getString(R.string.loader_hud_sync));
		DeviceManager.getInstance().getTemperature(powerOffCallback);
	}

	/**
	 * When there is no link, the old snapshot is cleared so that refreshView draws nothing stale
	 * while syncDevice reconnects. Otherwise this instance is re-registered for events and a
	 * keepAlive is sent. refreshView runs in both cases.
	 */
	private void refreshDevice() {
		if (!isConnected()) {
			dismissDialog();
			device.setStatusSnapshot(null);
			syncDevice();
		} else {
			DeviceManager.getInstance().setListener(this);
			RequestManager.getInstance().setFailureListener(this);
			registerListeners();
			DeviceManager.getInstance().keepAlive();
		}
		refreshView();
	}

	/**
	 * Only one overlay exists, so a second request while it is showing keeps the first message.
	 * After 25000 ms it hides, refreshes the header and opens the connection-failed dialog.
	 */
	private void showLoading(String message) {
		if (loadingHelper.isShowing()) return;

		loadingHelper.show(this, message, 25000L,
				new LoadingHelper.TimeoutCallback() {
					@Override
					public void onTimeout() {
						loadingHelper.hide();
						updateHeader();
						onConnectionFailed();
					}
				});
	}

	/**
	 * The message widget is touched only on the main thread, since callers include device
	 * callbacks.
	 */
	private void showMessage(final String message) {
		ThreadUtils.runOnMainThread(this, new Runnable() {
			@Override
			public void run() {
				MessageWidget messageWidget = findViewById(R.id.detail_message);
				messageWidget.setMessage(message);
			}
		});
    }

	/**
	 * Does nothing without a snapshot. The positive button opens the scheduler; the negative one
	 * sends the opposite of the current power state. For example, with power on the label is
	 * detail_device_off and setPower(false) is sent. Any other button does nothing.
	 */
	private void showPowerDialog() {
		if (device.getStatusSnapshot() != null) {
			String currentCommand = getString(device.getStatusSnapshot().isPowerOn() ? R.string.detail_device_off : R.string.detail_device_on);
			dismissDialog();
			dialog = DialogUtils.createDialog(this, null, getString(R.string.detail_power_dialog), getString(R.string.detail_power_dialog_scheduler), currentCommand, getString(R.string.global_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					if (i == DialogInterface.BUTTON_POSITIVE) {
						openScheduler();
					} else if (i == DialogInterface.BUTTON_NEGATIVE) {
						showLoading(getString(R.string.loader_hud_sync));
						// The power state is read again at click time, so a snapshot change while
						// the dialog was open decides the command.
						DeviceManager.getInstance().setPower(!device.getStatusSnapshot().isPowerOn(), powerToggleCallback);
					}
				}
			});
		}
	}

	/**
	 * When true (power on), this shows the content panel and the refresh button and hides the
	 * power-off panel. When false, it does the reverse, and the refresh button goes INVISIBLE, so
	 * it keeps its space.
	 */
	private void setContentVisibility(final boolean visible) {
		ThreadUtils.runOnMainThread(this, new Runnable() {
			@Override
			public void run() {
				LinearLayout powerOffPanel = findViewById(R.id.detail_power_off);
				LinearLayout panel = findViewById(R.id.detail_content_panel);
				ImageView refreshButton = findViewById(R.id.detail_refresh_button);
				powerOffPanel.setVisibility(visible ? View.GONE : View.VISIBLE);
				panel.setVisibility(visible ? View.VISIBLE: View.GONE);
				refreshButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
			}
		});
	}

	/**
	 * The spinner drawable follows the same more-than-one-device rule as the picker. The
	 * connection icon is cleared with resource 0 when there is no link.
	 */
	private void updateHeader() {
		ThreadUtils.runOnMainThread(this, new Runnable() {
			@Override
			public void run() {
				TextView title = findViewById(R.id.device_name);
				title.setText(device.getName());
				title.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						devices.size() > 1 ? R.drawable.ic_spinner : 0, 0);
				title.setCompoundDrawablePadding((int) DisplayUtils.dpToPx(DetailActivity.this, 8));
				ImageView connectionIcon = findViewById(R.id.detail_title_connection_status);
				if (RequestManager.getInstance().isConnected()) {
					int iconRes;
					// The socket transport is checked before BLE; any other connected transport
					// gets the transport2 icon.
					if (RequestManager.getInstance().isSocketTransport()) {
						iconRes = R.drawable.ic_connection_transport3;
					} else if (RequestManager.getInstance().isBleTransport()) {
						iconRes = R.drawable.ic_connection_transport1;
					} else {
						iconRes = R.drawable.ic_connection_transport2;
					}
					connectionIcon.setImageResource(iconRes);
				} else {
					connectionIcon.setImageResource(0);
				}
			}
		});
	}

	/**
	 * Reflects the stored alarm setting only, not the device; onResume and updateAlarm both call
	 * it.
	 */
	private void updateNotificationIcon() {
		ImageView notificationIcon = findViewById(R.id.detail_notification_button);
		boolean enabled = DeviceRepository.isAlarmEnabled(this);
		notificationIcon.setImageResource(enabled ? R.drawable.ic_action_notification : R.drawable.ic_action_notification_disable);
	}

	/**
	 * The text goes to the power button label when the device is on, and to the power-off text
	 * otherwise. For protocol version 1 while off, a raw level of 0.0 shows "--". Every other case
	 * prints the resolved level as a whole number in UK format, so 21.6 shows as "22". The unit is
	 * Celsius when isUofsEnabled is true, and Fahrenheit otherwise.
	 */
	private void updateTemperature(double target) {
		final double level = target;
		ThreadUtils.runOnMainThread(this, new Runnable() {
			@Override
			public void run() {
				double temperature = LevelTable.resolveLevel(DetailActivity.this, level);
				String value = null;
				int target;
				if (device != null && device.getStatusSnapshot() != null && device.getStatusSnapshot().isPowerOn()) {
					target = R.id.detail_power_button_text;
				} else {
					if (device != null) {
						if (device.getProtocolVersion() == 1) {
							value = level == 0.0 ? "--" : String.format(Locale.UK, "%.0f", temperature);
						}
					}
					target = R.id.detail_power_off_text;
				}
				// Covers the power-on case and devices with any protocol version other than 1.
				if (value == null) value = String.format(Locale.UK, "%.0f", temperature);

				TextView textView = findViewById(target);
				int modeRes = DeviceRepository.getInstance().isUofsEnabled(DetailActivity.this) ? R.string.global_celsius : R.string.global_fahrenheit;
				textView.setText(Html.fromHtml(getString(R.string.detail_set_temperature, value, getString(modeRes))));
				textView.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * The background animation's exceptions are ignored, and the window colour follows 150 ms
	 * later. The setpoint is synced only when asked and the mode is HEATING or COOLING; every
	 * other case zeroes and locks the seek bar. sendMode passes false, so after a mode change from
	 * the bar the seek bar stays locked until the next status refresh.
	 */
	private void applyMode(ClimaDevice.Mode mode, boolean syncTemperature) {
		bottomBar.changeOperatingMode(mode);

		TemperatureWidget widget = findViewById(R.id.detail_temperature_value);
		OlimpiaSeekBar seekBar = findViewById(R.id.detail_seek);
		BgColorWidget bgColorWidget = findViewById(R.id.detail_background);
		try {
			bgColorWidget.animateToMode(mode);
		} catch (Exception ignored) {
		}
		applyModeDelayed(mode);

		widget.setMode(mode);

		if (syncTemperature && (mode == ClimaDevice.Mode.HEATING || mode == ClimaDevice.Mode.COOLING)) {
			seekBar.enableInput();
			widget.activate();
			// The cast truncates, so 22.7 becomes 22. It is then clamped into [min, max]; with min
			// 16 and max 30, a target of 32 becomes 30 and 10 becomes 16.
			int defaultValue = (int) device.getStatusSnapshot().getTargetTemp();
			int max = device.getMaxSetpoint();
			seekBar.setMaxValue(max);
			if (defaultValue > max) {
				defaultValue = max;
			}

			// The lower bound depends on the mode value, while the upper bound is the same for
			// every mode.
			int min = device.getMinSetpoint(mode.getValue());
			seekBar.setMinValue(min);
			if (defaultValue < min) {
				defaultValue = min;
			}

			seekBar.setValue(defaultValue);
			widget.updateView(defaultValue);
		} else {
			widget.deactivate();
			seekBar.setValue(0);
			seekBar.disableInput();
		}
	}

	/**
	 * Needs a non-null snapshot; its only caller runs it inside refreshView's null check.
	 */
	private void updatePowerButton() {
		ImageButton button = findViewById(R.id.detail_power_button);
		button.setSelected(device.getStatusSnapshot().isPowerOn());
	}

	private void applyModeColor(ClimaDevice.Mode mode) {
		applyWindowColorRes(ModeResources.getModeColor(mode));
	}

	/**
	 * The Handler binds to the calling thread's looper, and the colour change lands after the
	 * background animation has started.
	 */
	private void applyModeDelayed(final ClimaDevice.Mode mode) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				applyModeColor(mode);
			}
		}, 150);
	}

	/**
	 * Order matters: visibility comes first, because updateAlarm falls back to the content panel's
	 * visibility. Temperature then shows the room temperature, and with power off the mode is
	 * forced to OFF without syncing the setpoint.
	 */
	private void refreshView() {
		ThreadUtils.runOnMainThread(this, new Runnable() {
			@Override
			public void run() {
				if (device.getStatusSnapshot() != null) {
					setContentVisibility(device.getStatusSnapshot().isPowerOn());
					updateTemperature(device.getStatusSnapshot().getRoomTemp());
					updateAlarm(device.getSerialNumber(), device.getStatusSnapshot().getAlarmCode());
					if (!device.getStatusSnapshot().isPowerOn()) {
						applyMode(ClimaDevice.Mode.OFF, false);
					} else {
						bottomBar.applyState(device.getStatusSnapshot());
						applyMode(device.getStatusSnapshot().getMode(), true);
						updatePowerButton();
					}
				}
			}
		});
	}

	/**
	 * Error code 0 means no alarm. Without a link, or when the serial belongs to another machine,
	 * only the notification icon is refreshed. The device counts as active from its power state,
	 * or from the content panel's visibility if there is no snapshot. An alarm dims to 0.5 alpha
	 * and disables the controls of whichever panel applies.
	 */
	private void updateAlarm(String serial, int errorCode) {
		boolean hasAlarm = errorCode != 0;
		if (!RequestManager.getInstance().isConnected() || !device.getSerialNumber().equals(serial)) {
			updateNotificationIcon();
			return;
		}

		AlarmWidget errorView = findViewById(R.id.detail_error_alarm);
		errorView.setVisibility(View.GONE);
		AlarmWidget activeMessage = findViewById(R.id.detail_off_alarm);
		activeMessage.setVisibility(View.GONE);
		boolean isActive = false;
		if (device.getStatusSnapshot() != null) {
			isActive = device.getStatusSnapshot().isPowerOn();
		} else {
			isActive = findViewById(R.id.detail_content_panel).getVisibility() == View.VISIBLE;
		}
		if (isActive) {
			errorView.setVisibility(hasAlarm ? View.VISIBLE : View.GONE);
			errorView.setAlarm(errorCode);

			findViewById(R.id.detail_power_button_text).setVisibility(hasAlarm ? View.GONE : View.VISIBLE);
			bottomBar.setBottomBarEnabled(!hasAlarm);
			findViewById(R.id.detail_refresh_button).setAlpha(hasAlarm ? 0.5f : 1.0f);
			findViewById(R.id.detail_refresh_button).setEnabled(!hasAlarm);
			findViewById(R.id.detail_power_button).setAlpha(hasAlarm ? 0.5f : 1.0F);
			findViewById(R.id.detail_power_button).setEnabled(!hasAlarm);
			TemperatureWidget temperatureWidget = findViewById(R.id.detail_temperature_value);
			if (hasAlarm) temperatureWidget.disableButtons();
			else temperatureWidget.enableButtons();
		} else {
			activeMessage.setVisibility(hasAlarm ? View.VISIBLE : View.GONE);
			activeMessage.setAlarm(errorCode);
			findViewById(R.id.detail_schedule_button).setAlpha(hasAlarm ? 0.5f : 1.0f);
			findViewById(R.id.detail_schedule_button).setEnabled(!hasAlarm);
			findViewById(R.id.detail_power_off_text).setAlpha(hasAlarm ? 0.5f : 1.0F);
			findViewById(R.id.detail_power_off_text).setEnabled(!hasAlarm);
		}
	}

	/**
	 * The positive button disconnects, then either clears the device and opens the picker when
	 * there are several devices, or runs syncDevice. The neutral button opens settings. Any other
	 * button disconnects and closes the activity.
	 */
	private void onConnectionFailed() {
		ThreadUtils.runOnMainThread(this, new Runnable() {
			@Override
			public void run() {
				hideLoading();
				dismissDialog();
				dialog = DialogUtils.createDialog(DetailActivity.this, null, getString(R.string.detail_dialog_title),
						getString(R.string.detail_dialog_settings), getString(R.string.detail_dialog_reset), getString(R.string.global_appsettings),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								if (i == DialogInterface.BUTTON_POSITIVE) {
									disconnect();

									if (devices.size() > 1) {
										// While the device is null, syncDevice shows this dialog
										// again instead of connecting, until onDeviceSelected sets
										// a device.
										device = null;
										showDevicePicker();
									} else {
										syncDevice();
									}
								} else if (i == DialogInterface.BUTTON_NEUTRAL) {
									openSettings();
								} else {
									disconnect();
									finish();
								}
							}
						});
			}
		});
	}

	/**
	 * On success the mode is shown and applied without syncing the setpoint; on failure the shared
	 * error dialog appears.
	 */
	private void sendMode(final ClimaDevice.Mode mode) {
		DeviceManager.getInstance().setMode(mode, new DeviceManager.ResultListener<Boolean>() {
			@Override
			public void onResult(Boolean status) {
				showMessage(LabelUtils.getModeText(DetailActivity.this, mode));
				applyMode(mode, false);
			}

			@Override
			public void onError(PairingRequest pairingRequest, Failure error) {
				showConnectionError();
			}
		});
	}

	/**
	 * A null device leads back to the failure dialog. Syncing from the API needs a network, a
	 * non-empty IP and a machine id. The fetched name and IP overwrite the local ones, and the
	 * repository, only when they differ. An API error still connects with the stored data, and the
	 * progress dialog is closed on both paths.
	 */
	private void syncDevice() {
		if (device == null) {
			onConnectionFailed();
			return;
		}
		boolean autoSync = ConnectionUtils.isNetworkAvailable(this) && device.getIpAddress() != null && !device.getIpAddress().isEmpty() && device.getMachineId() != null;
		if (autoSync) {
			final ProgressDialog progressDialog = ProgressDialog.show(this, null, getString(R.string.loader_hud_sync));
			MachineSlot slot = deviceRepository.findUser(device.getMachineId());
			apiClient.getMachine(slot, device.getMachineId(), new ResponseCallback<Machine>() {
				@Override
				public void onSuccess(Machine machine) {
					if (machine.getName() != null && !machine.getName().equals(device.getName())) {
						device.setName(machine.getName());
						deviceRepository.setDeviceName(device, machine.getName());
					}

					if (machine.getIpAddress() != null && !machine.getIpAddress().equals(device.getIpAddress())) {
						device.setIpAddress(machine.getIpAddress());
						deviceRepository.setDeviceIpAddress(device, machine.getIpAddress());
					}

					progressDialog.dismiss();
					connectAll(device);
				}

				@Override
				public void onError(String message, Integer responseCode) {
					progressDialog.dismiss();
					connectAll(device);
				}
			});
		} else {
			connectAll(device);
		}
	}

	/**
	 * The keep-alive loop is stopped first. Without a link it goes straight to refreshDevice.
	 * Otherwise a failure listener is installed before disconnect; when a failure is reported it
	 * hides the overlay, removes itself and runs refreshDevice for the newly chosen device.
	 */
	private void switchDevice() {
		stopKeepAliveLoop();
		if (!isConnected()) {
			hideLoading();
			updateHeader();
			RequestManager.getInstance().setFailureListener(null);
			refreshDevice();
		} else {
			showLoading(getString(R.string.loader_hud_sync));
			RequestManager.getInstance().setFailureListener(new RequestManager.FailureListener() {
				@Override
				public void onFailure(DeviceManager.ConnectionType type) {
					ThreadUtils.runOnMainThread(DetailActivity.this, new Runnable() {
						@Override
						public void run() {
							hideLoading();
							updateHeader();
							RequestManager.getInstance().setFailureListener(null);
							refreshDevice();
						}
					});
				}
			});
			DeviceManager.getInstance().disconnect();
		}
	}

	/**
	 * A reconnect request is handled exactly like a failed link.
	 */
	@Override
	protected void reconnect() {
		onLinkFailed();
	}

	/**
	 * The device is passed serialized under "extra-clima", and the connection is kept while the
	 * scheduler is open.
	 */
	public void openScheduler() {
		disconnectOnPause = false;
		Intent intent = new Intent(this, SchedulerActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("extra-clima", device);
		intent.putExtras(bundle);
		startActivityForResult(intent, 1001);
	}

	/**
	 * Disconnects before leaving; onActivityResult with 1000 reloads the device list afterwards.
	 */
	public void openSettings() {
		disconnect();
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivityForResult(intent, 1000);
	}

	/**
	 * Disconnects only when a link is still reported as up, then offers the retry, settings and
	 * exit dialog.
	 */
	@Override
	public void onLinkFailed() {
		if (RequestManager.getInstance().isConnected()) {
			disconnect();
		}
		updateHeader();
		onConnectionFailed();
	}

	/**
	 * Re-registers for failures, which onFailure and onPause clear, before resuming keep-alive and
	 * the other listeners.
	 */
	@Override
	public void onLinkReady() {
		hideLoading();
		dismissDialog();
		updateHeader();
		RequestManager.getInstance().setFailureListener(this);
		DeviceManager.getInstance().keepAlive();
		registerListeners();
	}

	@Override
	public void onFailure(DeviceManager.ConnectionType type) {
		// Unregistered first so one drop raises a single dialog; refreshDevice or onLinkReady
		// registers the activity again.
		RequestManager.getInstance().setFailureListener(null);
		ThreadUtils.runOnMainThread(this, new Runnable() {
			@Override
			public void run() {
				hideLoading();
				dismissDialog();
				dialog = DialogUtils.showMessageDialog(DetailActivity.this, getString(R.string.detail_dropped_connection),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								syncDevice();
							}
						});
			}
		});
	}

	/**
	 * Only the status snapshot is copied, so the name, IP and other fields of the current device
	 * object are kept.
	 */
	@Override
	public void onDeviceChanged(ClimaDevice updated) {
		device.setStatusSnapshot(updated.getStatusSnapshot());
		hideLoading();
		refreshView();
	}

	/**
	 * Picking the device already shown only shows a toast; any other choice replaces the device
	 * and runs switchDevice.
	 */
	@Override
	public void onDeviceSelected(ClimaDevice selected) {
		if (device != null && device.equals(selected)) {
			Toast.makeText(this, getString(R.string.global_device_already), Toast.LENGTH_SHORT).show();
			return;
		}
		device = selected;
		switchDevice();
	}

	@Override
	public void onReconnectStart() {
		dismissDialog();
	}

	@Override
	public void onRestartStart() {
		dismissDialog();
		updateHeader();
	}

	/**
	 * Integer.parseInt throws NumberFormatException when the error-code extra is missing or not
	 * numeric.
	 */
	@Override
	public void onStatusReceived(Intent intent) {
		String detailCode = intent.getStringExtra(OlimpiaPushNotificationService.EXTRA_ERROR_CODE);
		String serial = intent.getStringExtra(OlimpiaPushNotificationService.EXTRA_MACHINE_SERIAL);
		updateAlarm(serial, Integer.parseInt(detailCode));
	}

	/**
	 * ViewPump wraps the base context so that its interceptors apply to every view this activity
	 * inflates.
	 */
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
	}

	// ================================================================
	// Activity Lifecycle
	// ================================================================

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request 1000 returns from settings: the list is reloaded, installation opens if it is
		// empty, and the saved selection falls back to the first device when it is no longer
		// listed. Request 1001 returns from the scheduler and restores the disconnect on pause.
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == 1000) {
			devices = deviceRepository.getDeviceList();
			if (devices.isEmpty()) {
				openInstallation();
				return;
			}
			device = deviceRepository.getSelectedDevice();
			if (!devices.contains(device)) {
				device = (ClimaDevice) devices.get(0);
			}
			device = deviceRepository.findDevice(device);
			updateHeader();
		} else if (requestCode == 1001) {
			disconnectOnPause = true;
		}
	}

	/**
	 * While the bottom bar is in its disabled state, back only resets it; otherwise back
	 * disconnects and leaves.
	 */
	@Override
	public void onBackPressed() {
		if (bottomBar != null && !bottomBar.isBarEnabled()) {
			bottomBar.resetState();
		} else {
			disconnect();
			super.onBackPressed();
		}
	}

	/**
	 * Device priority: an "Extra-device" extra, overridden by a push serial that matches a stored
	 * device, or the saved selection when there are no extras. Extras without either key, or an
	 * unmatched serial, leave the device null, and it falls back to the first in the list.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail);

		devices = deviceRepository.getDeviceList();
		if (devices.isEmpty()) {
			openInstallation();
			return;
		}

		if (getIntent() != null && getIntent().getExtras() != null) {
			Bundle bundle = getIntent().getExtras();
			if (bundle.containsKey("Extra-device")) {
				ClimaDevice selected = (ClimaDevice) bundle.getSerializable("Extra-device");
				device = deviceRepository.findDevice(selected);
			}
			if (bundle.containsKey(OlimpiaPushNotificationService.EXTRA_MACHINE_SERIAL)) {
				String serial = bundle.getString(OlimpiaPushNotificationService.EXTRA_MACHINE_SERIAL);
				ClimaDevice serialDevice = deviceRepository.findDeviceBySerial(serial);
				if (serialDevice != null) {
					device = serialDevice;
				}
			}
		} else {
			device = deviceRepository.getSelectedDevice();
		}

		if (device == null) {
			device = (ClimaDevice) devices.get(0);
		}

		final TemperatureWidget temperatureWidget = findViewById(R.id.detail_temperature_value);

		// Must exist before bindViews, because seek bar commits post sendTemperature on this
		// handler.
		handler = new Handler();
		// Sends the chosen temperature once the seek bar has been left alone for a second
		sendTemperature = new Runnable() {
			@Override
			public void run() {
				DeviceManager.getInstance().setTemperature((float) temperatureWidget.getTemperature(), temperatureCallback);
			}
		};

		bindViews();
	}

	/**
	 * The failure listener is removed first, so this paused screen gets no onFailure call,
	 * including during the disconnect that may follow.
	 */
	@Override
	protected void onPause() {
		RequestManager.getInstance().setFailureListener(null);
		if (disconnectOnPause) {
			disconnect();
		}
		clearListeners();
		super.onPause();
	}

	/**
	 * Runs on every return, including from settings and the scheduler, so refreshDevice either
	 * reconnects or re-registers for events.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		updateHeader();
		updateNotificationIcon();
		refreshDevice();
	}
}
