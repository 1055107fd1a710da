/*
 * A chain of requests goes through the RequestManager queue. The PIN request's response listener
 * checks the signature and, on success, enqueues the firmware request, whose listeners move the
 * wizard on. Every request outcome dismisses the progress dialog that the continue button opened.
 * The device comes from the hosting InstallationActivity in onViewCreated and is updated in place
 * with PIN, signature and firmware number. While this step is shown, RequestManager failures go to
 * a listener that alerts and closes the activity.
 */
package com.obtalor.olimpia.ui.installation;

import R.ResultCodeCommand;
import R.TimedIntPayloadCommand;

import protocol.PairingRequest;
import protocol.PairingResponse;

import logging.Logger;

import failures.Failure;

import app.bytes.ByteUtils;
import app.bytes.DeviceManager;
import app.bytes.PairingFlow;
import app.bytes.TextFieldHelper;
import app.channel.RequestManager;
import app.crypto.SecurityHelper;
import app.model.ClimaDevice;
import app.ui2.DialogUtils;
import app.ui2.ThreadUtils;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.obtalor.olimpia.R;
import com.obtalor.olimpia.widget.PinField;

import base.BaseFragment;

/**
 * PIN step. Sends the entered PIN and checks the returned signature against the device
 * certificate. It then reads the unit's firmware number, stores it on the device and moves to SET_NAME.
 */
public class PinCheckFragment extends BaseFragment {

    private static final String TAG = "a";

    /**
     * Opened by the continue button and dismissed by whichever outcome ends the attempt.
     */
    private ProgressDialog progressDialog;
    private EditText passwordField;
    protected ClimaDevice device;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pin_code_check_fragment, container, false);
    }

    private void verifyPin(final String pin) {

        // The length check runs locally, so nothing is sent when it fails. For example, "1234567"
        // has 7 characters, shows the length alert and is never sent.
        if (pin.length() < 8) {
            progressDialog.dismiss();
            DialogUtils.showAlert(getActivity(), getString(R.string.invalid_length_pin), null);
            return;
        }

        // The PIN is sent as an int, so leading zeros are lost: "00012345" goes out as 12345. The
        // device field, however, stores the original string.
        PairingRequest request = new TimedIntPayloadCommand(Integer.parseInt(pin));
        request.setResponseListener(new PairingRequest.ResponseListener() {
            @Override
            public void onResponse(Object response) {
                verifyResponse((byte[]) response);
            }

            public void verifyResponse(byte[] signature) {

                SecurityHelper helper = new SecurityHelper();

                // The signed data is the truncated hash of the Android ID followed by the serial
                // number's bytes. For example, 8 hash bytes plus a 17-character serial give a 25-byte
                // buffer.
                byte[] deviceUID = device.getSerialNumber().getBytes();
                byte[] userIdHash = helper.sha256Truncate8(helper.getAndroidId(getActivity()).getBytes());

                Logger.log(TAG, "deviceUID: " + ByteUtils.toHexString(deviceUID));
                Logger.log(TAG, "userIdHash: " + ByteUtils.toHexString(userIdHash));

                byte[] dataToVerify = new byte[userIdHash.length + deviceUID.length];
                System.arraycopy(userIdHash, 0, dataToVerify, 0, userIdHash.length);
                System.arraycopy(deviceUID, 0, dataToVerify, userIdHash.length, deviceUID.length);

                Logger.log(TAG, "dataToVerify: " + ByteUtils.toHexString(dataToVerify));

                // The signature is checked against the public key of the device's certificate; a
                // mismatch is reported as a wrong PIN.
                boolean verified = helper.verifySignature(dataToVerify, signature, device.getCertificate().getPublicKey());
                Logger.log(TAG, "verified: " + verified);
                if (verified) {
                    // pin is correct
                    device.setPin(pin);
                    // set device signature
                    device.setSignature(signature);
                    PairingFlow.reset();

                    // The firmware request is only queued after a verified signature, and the
                    // progress dialog stays up until it answers.
                    requestFirmwareNumber();

                } else {
                    progressDialog.dismiss();
                    DialogUtils.showAlert(getActivity(), getString(R.string.wrong_pin_code), null);
                }
            }
        });

        request.setErrorListener(new PairingRequest.ErrorListener() {
            @Override
            public void onError(PairingRequest request, PairingResponse response, Failure message) {
                // process 0 byte incorrect pin
                // process 1 byte for max pin retries reached
                progressDialog.dismiss();

                // Only the first data byte is read. Any value other than 1, not just 0, shows the
                // wrong-PIN alert.
                if (response.getData()[0] == 1) {
                    DialogUtils.showAlert(getActivity(), getString(R.string.max_retry_retached), null);
                } else {
                    DialogUtils.showAlert(getActivity(), getString(R.string.wrong_pin_code), null);
                }
            }

            @Override
            public void onTimeout(PairingRequest request) {
                progressDialog.dismiss();
                DialogUtils.showAlert(getActivity(), getString(R.string.wrong_pin_code), null);
            }
        });
        RequestManager.getInstance().enqueue(request);
    }

    /**
     * Asks the device for its firmware number. An error still continues to naming with -1; only a
     * timeout stops here with an alert.
     */
    private void requestFirmwareNumber() {

        PairingRequest request = new ResultCodeCommand();
        request.setErrorListener(new PairingRequest.ErrorListener() {
            @Override
            public void onError(PairingRequest request, PairingResponse response, Failure message) {
                progressDialog.dismiss();
                // -1 is stored in place of a firmware number, and the wizard still goes on to
                // naming.
                device.setFirmwareNumber(-1);
                openSetName();
            }

            @Override
            public void onTimeout(PairingRequest request) {
                progressDialog.dismiss();
                DialogUtils.showAlert(getActivity(), getString(R.string.wrong_pin_code), null);
            }
        });
        request.setResponseListener(new PairingRequest.ResponseListener() {
            @Override
            public void onResponse(Object response) {
                handleFirmwareNumber((Integer) response);
            }

            public void handleFirmwareNumber(Integer firmwareNumber) {
                progressDialog.dismiss();
                device.setFirmwareNumber(firmwareNumber);
                openSetName();
            }
        });
        RequestManager.getInstance().enqueue(request);
    }

    /**
     * The cast assumes the fragment is hosted by InstallationActivity.
     */
    private void openSetName() {
        ((InstallationActivity) getActivity()).showStep(InstallationActivity.InstallStep.SET_NAME);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The visible PinField only displays the digits; input is typed into the EditText and
        // mirrored to it.
        final PinField pinField = ((PinField) view.findViewById(R.id.pf_pincode));
        device = ((InstallationActivity) getActivity()).getDevice();

        passwordField = (EditText) view.findViewById(R.id.et_password);
        // With state saving off, an entered PIN is not restored into the field after recreation.
        passwordField.setSaveEnabled(false);

        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each change copies the whole current text, so deletions show in the PinField
                // too.
                pinField.setPassword(s.toString());
            }
        });


        View continueButton = view.findViewById(R.id.btn_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is shown before verifyPin, which is why even the short-PIN branch
                // must dismiss it.
                progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.please_wait));
                verifyPin(passwordField.getText().toString());
            }
        });

        TextFieldHelper.showKeyboard(passwordField);

        // Replaces any failure listener on the RequestManager singleton; finishInstallation later
        // sets it to null.
        RequestManager.getInstance().setFailureListener(connectionListener);

    }


    /**
     * The alert is posted to the main thread; dismissing it finishes the hosting activity and ends
     * the installation.
     */
    private RequestManager.FailureListener connectionListener = new RequestManager.FailureListener() {
        @Override
        public void onFailure(DeviceManager.ConnectionType connectionType) {
            ThreadUtils.runOnMainThread(getActivity(), new Runnable() {
                @Override
                public void run() {
                    DialogUtils.showAlert(getActivity(), getString(R.string.connection_error), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().finish();
                        }
                    });
                }
            });
        }
    };

    @Override
    public void onRefresh() {
    }

    @Override
    public void onErrorMessage(String errorMessage) {
    }
}
