/*
 * Runs the pairing-code step of installation. On view creation it asks the device for a text
 * reply: unless that reply is "OL01", it is stored as the device name and the flow goes straight
 * on to setupWifi. Otherwise the user types a code of 1 to 6 characters, which is sent; after a
 * successful reply and a 3000 ms delay the same code is stored as the name. Both paths end in
 * setupWifi, which records the protocol version and shows the optional wifi step, while request
 * failures lead to alerts that offer a restart.
 */
package com.obtalor.olimpia.ui.installation;

import R.CodeStatusCommand;
import R.PlainTextCommand;
import R.TextPayloadCommand;

import protocol.PairingRequest;
import protocol.PairingResponse;

import failures.Failure;

import base.BaseFragment;
import app.bytes.TextFieldHelper;
import app.channel.RequestManager;
import app.model.ClimaDevice;
import app.ui2.DialogUtils;
import app.ui2.ThreadUtils;

import com.obtalor.olimpia.R;
import com.obtalor.olimpia.ui.ConnectionActivity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

public class CodeEntryFragment extends BaseFragment {

  /**
   * Device record owned by InstallationActivity, which this step fills with a name and a protocol
   * version.
   */
  protected ClimaDevice installationData;
  protected ConnectionActivity host;
  protected EditText codeInput;
  /**
   * Created only by the confirm click, so it stays null until a code of valid length is submitted.
   */
  protected ProgressDialog progressDialog;

  /**
   * Failures are posted to the main thread before the alert is shown; dismissing the alert
   * disconnects the host and closes the activity.
   */
  private RequestManager.FailureListener sessionListener = announcedType -> ThreadUtils.runOnMainThread(
          getActivity(),
          () -> DialogUtils.showAlert(getActivity(), getString(R.string.dialog_connection_dropped_text), (dialog, which) -> {
            host.disconnect();
            getActivity().finish();
          })
  );

  /**
   * Final request of both paths: the Integer reply becomes the protocol version, then the optional
   * wifi step is shown. Error and timeout show the same alert, which restarts installation.
   */
  private void setupWifi() {
    PairingRequest payload = new CodeStatusCommand();
    payload.setErrorListener(new PairingRequest.ErrorListener() {
      @Override
      public void onError(PairingRequest request, PairingResponse response, Failure failureReason) {
        hideProgress();
        DialogUtils.showAlert(getActivity(), getString(R.string.dialog_missing_secret_text), (dialog, which) -> ((InstallationActivity) getActivity()).restartInstallation());
      }

      @Override
      public void onTimeout(PairingRequest request) {
        hideProgress();
        DialogUtils.showAlert(getActivity(), getString(R.string.dialog_missing_secret_text), (dialog, which) -> ((InstallationActivity) getActivity()).restartInstallation());
      }
    });
    payload.setResponseListener(new PairingRequest.ResponseListener() {
      @Override
      public void onResponse(Object response) {
        onResult((Integer) response);
      }

      public void onResult(Integer rsp) {
        hideProgress();
        installationData.setProtocolVersion(rsp);
        ((InstallationActivity) getActivity()).showStep(InstallationActivity.InstallStep.OPT_WIFI);
      }
    });
    RequestManager.getInstance().enqueue(payload);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle state) {
    return inflater.inflate(R.layout.fragment_code, group, false);
  }

  @Override
  public void onViewCreated(View view, Bundle bundle) {
    // Must be set before validateServerCode runs, because its reply writes into this record.
    installationData = obtainInstallationState();
    codeInput = view.findViewById(R.id.codeInput);
    codeInput.requestFocus();
    View confirm = view.findViewById(R.id.confirm);
    confirm.setOnClickListener(v -> {
      String code = codeInput.getText().toString();
      // Codes of 1 to 6 characters are sent; an empty field or a 7-character code shows a length
      // alert and queues nothing.
      if (code.length() >= 1 && code.length() <= 6) {
        progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.progress_please_wait_text));
        submitCode(code);
      } else {
        DialogUtils.showAlert(getActivity(), getString(R.string.dialog_code_length_text), null);
      }
    });
    TextFieldHelper.showKeyboard(codeInput);
    RequestManager.getInstance().setFailureListener(sessionListener);
    validateServerCode();
  }

  protected void validateServerCode() {
    PairingRequest payload = new PlainTextCommand();
    payload.setResponseListener(new PairingRequest.ResponseListener() {
      @Override
      public void onResponse(Object response) {
        onResult((String) response);
      }

      public void onResult(String rsp) {
        // An "OL01" reply ends this path silently and leaves the user to type a code; any other
        // string becomes the device name.
        if (rsp.equals("OL01")) return;
        storeCodeAndSetupWifi(rsp);
      }
    });
    payload.setErrorListener(new PairingRequest.ErrorListener() {
      @Override
      public void onError(PairingRequest request, PairingResponse response, Failure failureReason) {
        DialogUtils.showAlert(getActivity(), getString(R.string.dialog_missing_secret_text), (dialog, which) -> ((InstallationActivity) getActivity()).restartInstallation());
      }

      @Override
      public void onTimeout(PairingRequest request) {
        DialogUtils.showAlert(getActivity(), getString(R.string.dialog_stored_failure_text), (dialog, which) -> ((InstallationActivity) getActivity()).restartInstallation());
      }
    });
    RequestManager.getInstance().enqueue(payload);
  }

  /**
   * Null-checked because the automatic path reaches setupWifi without the confirm click ever
   * creating a dialog.
   */
  protected void hideProgress() {
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
  }

  protected ClimaDevice obtainInstallationState() {
    return ((InstallationActivity) getActivity()).getDevice();
  }

  protected void exitInstallation() {
    ((InstallationActivity) getActivity()).restartInstallation();
  }

  /**
   * Shared by both paths: on the automatic one rsp is the device's reply, on the manual one it is
   * the typed code.
   */
  protected void storeCodeAndSetupWifi(String rsp) {
    installationData.setName(rsp);
    setupWifi();
  }

  @Override
  public boolean isDismissible() {
    return false;
  }

  @Override
  public void onErrorMessage(String message) {
  }

  @Override
  public void onAlert() {
  }

  protected void submitCode(String code) {
    TextFieldHelper.hideKeyboard(codeInput);
    PairingRequest payload = new TextPayloadCommand(code);
    // Created on the main thread by the click listener, so the delayed follow-up also runs on the
    // main thread.
    Handler handler = new Handler();
    payload.setResponseListener(new DelayedCodeSetup(this, handler, code));
    payload.setErrorListener(new PairingRequest.ErrorListener() {
      @Override
      public void onError(PairingRequest request, PairingResponse responseBuffer, Failure failureReason) {
        // Dismissed without a null check because the confirm click sets progressDialog before
        // calling submitCode.
        progressDialog.dismiss();
        // A first reply byte of 1 only reports an invalid code and lets the user try again; any
        // other value offers a restart.
        if (responseBuffer.getData()[0] == 1) {
          DialogUtils.showAlert(getActivity(), getString(R.string.dialog_invalid_code_text), null);
        } else {
          DialogUtils.showAlert(getActivity(), getString(R.string.dialog_missing_secret_text), (dialog, which) -> exitInstallation());
        }
      }

      @Override
      public void onTimeout(PairingRequest request) {
        progressDialog.dismiss();
        DialogUtils.showAlert(getActivity(), getString(R.string.dialog_stored_failure_text), (dialog, which) -> exitInstallation());
      }
    });
    RequestManager.getInstance().enqueue(payload);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The host activity must be a ConnectionActivity, or this cast throws ClassCastException.
    host = (ConnectionActivity) context;
  }
}
