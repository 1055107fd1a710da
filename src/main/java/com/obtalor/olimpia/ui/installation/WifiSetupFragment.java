/*
 * Each step of the chain is a queued request: its reply fills one field of the device record held
 * by InstallationActivity, and its success queues the next step. The progress dialog opened at the
 * IP step stays up until hideProgress closes it at finish, on a failure or at the wifi check.
 * Registration builds an id from the Android id and the serial number and sends it with the
 * device's signature, certificate and pin; the reply supplies the machine slot and a push topic
 * subscription. Two buttons let the user skip: one saves the device and goes to the set-wifi step,
 * the other clears the network fields and ends installation.
 */
package com.obtalor.olimpia.ui.installation;

import R.BoolResultCommand;
import R.TrimmedAsciiCommand;
import R.TrimmedResultCommand;

import protocol.PairingRequest;
import protocol.PairingResponse;

import failures.Failure;

import api.ResponseCallback;

import base.BaseFragment;
import app.bytes.ByteUtils;
import app.bytes.ConnectionUtils;
import app.channel.RequestManager;
import app.crypto.SecurityHelper;
import app.model.ClimaDevice;
import app.ui2.DialogUtils;
import app.ui2.ThreadUtils;

import com.obtalor.olimpia.R;
import com.obtalor.olimpia.service.MachineApiClient;
import com.obtalor.olimpia.service.DeviceRepository;

import model.MachineSlot;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.firebase.messaging.FirebaseMessaging;

import java.security.cert.X509Certificate;

/**
 * Wifi step of installation. Each resume queries the wifi status. A true reply starts the chain: IP
 * address, then SSID, then server registration, then finish.
 */
public class WifiSetupFragment extends BaseFragment {

  /**
   * Taken from InstallationActivity in onViewCreated, which runs before onResume starts the chain.
   */
  private ClimaDevice installationData;
  private MachineApiClient deviceRegistrar = MachineApiClient.getInstance();
  private DeviceRepository installationStore = DeviceRepository.getInstance();
  /**
   * Created by fetchIpAddress, so it is null until the first true status reply.
   */
  private ProgressDialog progressDialog;

  /**
   * Failures are posted to the main thread before the alert is shown; unlike the code step,
   * dismissing the alert only finishes the activity.
   */
  private RequestManager.FailureListener sessionListener = announcedType -> ThreadUtils.runOnMainThread(
          getActivity(),
          () -> DialogUtils.showAlert(getActivity(), getString(R.string.dialog_connection_dropped_text), (dialog, which) -> getActivity().finish())
  );

  /**
   * A false reply does nothing, so the chain waits for the next resume, for example after a return
   * from the wifi settings screen.
   */
  private void observeWifiStatus() {
    PairingRequest statusRequest = new BoolResultCommand();
    statusRequest.setResponseListener(new PairingRequest.ResponseListener() {
      @Override
      public void onResponse(Object response) {
        onResult((Boolean) response);
      }

      public void onResult(Boolean rsp) {
        if (rsp) {
          fetchIpAddress();
        }
      }
    });
    statusRequest.setErrorListener(new PairingRequest.ErrorListener() {
      @Override
      public void onError(PairingRequest request, PairingResponse response, Failure failureReason) {
        // No progress dialog exists yet at this stage, so none is hidden.
        DialogUtils.showAlert(getActivity(), getString(R.string.dialog_stored_failure_text), null);
      }

      @Override
      public void onTimeout(PairingRequest request) {
        DialogUtils.showAlert(getActivity(), getString(R.string.dialog_stored_failure_text), null);
      }
    });
    RequestManager.getInstance().enqueue(statusRequest);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle state) {
    return inflater.inflate(R.layout.fragment_wifi, group, false);
  }

  @Override
  public void onViewCreated(View view, Bundle bundle) {
    Button mainAction = view.findViewById(R.id.primaryAction);
    Button secondaryAction = view.findViewById(R.id.secondaryAction);
    mainAction.setOnClickListener(v -> {
      // Stores the device with whatever the chain has filled in so far, then shows the set-wifi
      // step.
      installationStore.addDevice(installationData);
      ((InstallationActivity) getActivity()).showStep(InstallationActivity.InstallStep.SET_WIFI);
    });
    secondaryAction.setOnClickListener(v -> DialogUtils.showDialog(
            getActivity(),
            getString(R.string.wifi_cancel_text),
            getString(R.string.wifi_cancel_details_text),
            getString(R.string.wifi_alert_leave_text),
            getString(R.string.cancel),
            (dialog, which) -> {
              // Only the positive button acts; cancel leaves the fragment as it was.
              if (which == DialogInterface.BUTTON_POSITIVE) {
                clearCredentials();
                finishSetup();
              }
            }
    ));
    RequestManager.getInstance().setFailureListener(sessionListener);
    installationData = ((InstallationActivity) getActivity()).getDevice();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Runs on every resume, so coming back from the wifi settings screen restarts the chain from
    // the status check.
    observeWifiStatus();
  }

  @Override
  public void onErrorMessage(String message) {
  }

  @Override
  public void onAlert() {
  }


  /**
   * Clears the network fields and the machine id before finishSetup stores the device.
   */
  private void clearCredentials() {
    installationData.setIpAddress(null);
    installationData.setSsid(null);
    installationData.setMachineId(null);
  }

  /**
   * Last link of the chain, reached after the SSID reply. Without a wifi connection it stops here:
   * Yes opens the wifi settings screen, after which onResume restarts the chain; No clears the
   * network fields and ends installation without registering.
   */
  private void registerDevice() {

    if (!ConnectionUtils.isWifiConnected(getActivity())) {
      hideProgress();
      DialogUtils.showConfirm(
              getActivity(),
              getString(R.string.dialog_not_connected_to_wifi_text),
              getString(R.string.dialog_yes_text),
              getString(R.string.dialog_no_text),
              (dialog, whichButton) -> {
                if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                  startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                } else {
                  clearCredentials();
                  finishSetup();
                }
              }
      );
      return;
    }
    SecurityHelper security = new SecurityHelper();
    // The Android id's bytes go through sha256Truncate8 and are hex-encoded into did, the leading
    // part of the registration id.
    byte[] uid = security.sha256Truncate8(security.getAndroidId(getActivity()).getBytes());
    String did = ByteUtils.toHexString(uid);
    String signature = ByteUtils.toHexString(installationData.getSignature());
    // The stored certificate must be an X509Certificate, or this cast throws.
    String pem = security.certToPem((X509Certificate) installationData.getCertificate());
    // The id appends the hex of the serial number's bytes in the default charset, so "123" adds
    // "313233".
    String serialNumber = installationData.getSerialNumber();
    // registration id: hashed Android id followed by the hex of the serial number
    deviceRegistrar.registerUser(
            did + ByteUtils.toHexString(serialNumber.getBytes()),
            serialNumber,
            signature,
            pem,
            installationData.getPin(),
            installationData.getName(),
            installationData.getProtocolVersion(),
            new ResponseCallback() {
              @Override
              public void onSuccess(Object response) {
                onResult((MachineSlot) response);
              }

              // The slot is saved and copied into the device before finishSetup stores it, so the
              // stored record carries the machine id. For serial "123" the push topic is
              // "U_123_AND".
              public void onResult(MachineSlot rsp) {
                installationStore.saveUser(rsp);
                installationData.setMachineId(rsp.getSlot());
                FirebaseMessaging.getInstance().subscribeToTopic("U_" + installationData.getSerialNumber() + "_AND");
                finishSetup();
              }

              @Override
              public void onError(String reason, Integer statusCode) {
                // Every status code is handled the same way.
                handleRegistrationFailure();
              }
            }
    );
  }

  /**
   * Null-checked because the skip button and some error paths can reach here before fetchIpAddress
   * has opened a dialog.
   */
  private void hideProgress() {
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
  }

  /**
   * Stores the device record as it stands, so callers first clear or fill its network fields.
   */
  private void finishSetup() {
    hideProgress();
    installationStore.addDevice(installationData);
    ((InstallationActivity) getActivity()).finishInstallation();
  }

  private void fetchIpAddress() {
    // Stays open through the SSID request and registration; hideProgress closes it on each
    // outcome.
    progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.progress_please_wait_text));
    PairingRequest payload = new TrimmedResultCommand();
    payload.setResponseListener(new PairingRequest.ResponseListener() {
      @Override
      public void onResponse(Object response) {
        onResult((String) response);
      }

      public void onResult(String rsp) {
        installationData.setIpAddress(rsp);
        fetchSsid();
      }
    });
    payload.setErrorListener(new PairingRequest.ErrorListener() {
      @Override
      public void onError(PairingRequest request, PairingResponse responseBuffer, Failure failureReason) {
        hideProgress();
        // A first reply byte of 1 ends installation with no IP address and no registration; any
        // other value shows an alert and leaves the chain stopped.
        if (responseBuffer.getData()[0] == 1) {
          finishSetup();
          return;
        }
        DialogUtils.showAlert(getActivity(), getString(R.string.dialog_missing_secret_text), null);
      }

      @Override
      public void onTimeout(PairingRequest request) {
        hideProgress();
        DialogUtils.showAlert(getActivity(), getString(R.string.dialog_stored_failure_text), null);
      }
    });
    RequestManager.getInstance().enqueue(payload);
  }

  private void fetchSsid() {
    PairingRequest payload = new TrimmedAsciiCommand();
    payload.setResponseListener(new PairingRequest.ResponseListener() {
      @Override
      public void onResponse(Object response) {
        onResult((String) response);
      }

      public void onResult(String rsp) {
        installationData.setSsid(rsp);
        registerDevice();
      }
    });
    payload.setErrorListener(new PairingRequest.ErrorListener() {
      @Override
      public void onError(PairingRequest request, PairingResponse responseBuffer, Failure failureReason) {
        hideProgress();
        // Same rule as the IP step, except that the IP address already stored goes into the saved
        // device.
        if (responseBuffer.getData()[0] == 1) {
          finishSetup();
          return;
        }
        DialogUtils.showAlert(getActivity(), getString(R.string.dialog_missing_secret_text), null);
      }

      @Override
      public void onTimeout(PairingRequest request) {
        hideProgress();
        DialogUtils.showAlert(getActivity(), getString(R.string.dialog_stored_failure_text), null);
      }
    });
    RequestManager.getInstance().enqueue(payload);
  }

  private void handleRegistrationFailure() {
    hideProgress();
    // Only the network fields are cleared; the machine id keeps its value.
    installationData.setIpAddress(null);
    installationData.setSsid(null);
    DialogUtils.showAlert(getActivity(), getString(R.string.dialog_user_register_failure_text), null);
  }
}
