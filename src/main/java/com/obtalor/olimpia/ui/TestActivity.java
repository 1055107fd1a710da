/*
 * An Android test screen that drives a climate device over Bluetooth LE or a TCP socket. It builds
 * PairingRequest commands, attaches response and error listeners, and enqueues them on the shared
 * RequestManager. Single-command buttons go through sendCommand, which can add a follow-up commit
 * request. Other buttons run the pairing steps one at a time, or all at once through
 * runPairingSequence: certificate, ECDH key exchange, signature check, user hash, counter, session
 * randoms and IV head. The keys, secrets and randoms from those replies are kept in fields, so
 * later steps depend on earlier ones having finished, and enableSecurity finally passes them to
 * the user-data session and turns on encryption.
 */
package com.obtalor.olimpia.ui;

import R.TimedBytesCommand;
import R.TenthsDoubleCommand;
import R.TrimmedTextCommand;
import R.TrimmedAsciiCommand;
import R.TrimmedStringCommand;
import R.AckTrueCommand;
import R.AckOneCommand;
import R.IntPayloadCommand;
import R.BytesPayloadCommand;
import R.BytesPayloadAckCommand;
import R.TimedIntPayloadCommand;
import R.EchoBytesCommand;
import R.IntByteCommand;
import R.FlagByteCommand;
import R.ByteParamCommand;
import R.ByteArgCommand;
import R.TextPayloadCommand;
import R.ShortPayloadCommand;
import R.TextCommandWithFlag;
import R.TextAckCommand;
import R.PlainStatusCommand;
import R.IntStatusCommand;
import R.CertificateCommand;
import R.BoolResultCommand;
import R.KeyPairCommand;
import R.TimedRawBytesCommand;
import R.ResultCodeCommand;
import R.ResultNumberCommand;
import R.TextResultCommand;
import R.TrimmedResultCommand;
import R.TimedEchoCommand;
import R.TenthsByteCommand;
import R.TenthsArgCommand;
import R.CodeResultCommand;
import R.TextReplyCommand;
import R.PlainTextCommand;
import R.TimedTenthsCommand;
import R.TrimmedReplyCommand;
import R.RawReplyCommand;
import R.PlainAckCommand;
import R.TimedTextCommand;
import R.SimpleAckCommand;
import R.TimedBytesAckCommand;

import protocol.PairingRequest;
import protocol.PairingResponse;

import failures.Failure;

import app.bluetooth.BleEndpoint;

import app.bytes.ByteUtils;
import app.bytes.DeviceManager;

import app.channel.RequestManager;

import app.crypto.SecurityHelper;

import app.messages.TcpEndpoint;

import app.model.ClimaDevice;
import app.model.KeyedPayload;

import app.ui2.DialogUtils;
import app.ui2.ThreadUtils;

import com.obtalor.olimpia.R;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;

/**
 * Registered in onCreate as the click listener for every button in the layout. The protected
 * fields carry pairing material from one asynchronous reply to the next request's callback, so
 * each field is only as fresh as the last reply that wrote it.
 */
public class TestActivity extends AppCompatActivity implements View.OnClickListener{
    private final String logTag = TestActivity.class.getSimpleName();
    /**
     * Read from the launching intent in onCreate. It supplies the Bluetooth address for
     * connectBluetooth and the serial number for enableSecurity.
     */
    protected ClimaDevice device;
    private EditText inputField;
    private SwitchCompat commitSwitch;
    private SwitchCompat wifiSwitch;
    /**
     * The byte spinners' selected positions, starting at 0, are cast to byte and become the
     * command argument, so position 3 sends byte 3; a position above 127 would wrap to a negative
     * byte.
     */
    private Spinner byteArgSpinner;
    private Spinner byteParamSpinner;
    private Spinner tenthsSpinner;
    private Spinner flagByteSpinner;

    /**
     * Used in two ways: hashed with helper.sha256Truncate8 for the user-hash command, and sent as
     * raw bytes from getBytes() in enableSecurity.
     */
    protected String userId = "user@mail.example";
    /**
     * Starts at 0 and is sent with IntByteCommand. The device's Integer reply then replaces it,
     * and enableSecurity passes that value to createSession.
     */
    protected int userCounter = 0;
    /**
     * Set together with smartphonePrivateKey by startDhExchange or runPairingSequence. It is
     * re-encoded with encodeRawPublicKey when the signed blob is rebuilt.
     */
    protected PublicKey smartphonePublicKey;
    /**
     * Needed by ecdhSecret when the device key arrives, so a DH init step must run before the
     * device key request.
     */
    protected PrivateKey smartphonePrivateKey;
    /**
     * The KeyPairCommand reply. Its public key feeds ecdhSecret and the signed blob, and its
     * payload is logged in hex.
     */
    protected KeyedPayload deviceDhPublicKey;
    /**
     * Stored from the CertificateCommand reply whether or not verification passed. Its public key
     * is the one the firmware signature is checked against.
     */
    protected X509Certificate certificate;
    /**
     * Written by fetchFwToBeSigned for logging and display; nothing else in this class reads it.
     */
    protected byte[] toBeSignedFw;
    /**
     * The ECDH result of the device public key and smartphonePrivateKey. It is the input from
     * which ltk is derived and is compared by verifySharedSecret.
     */
    protected byte[] sharedSecret;
    /**
     * Derived with sha256Truncate16 from sharedSecret when the user-counter reply arrives, so it
     * reflects whatever sharedSecret held at that moment.
     */
    protected byte[] ltk;
    /**
     * Regenerated on each sendIvHead or pairing run; enableSecurity passes the latest value to
     * setNonceBase.
     */
    protected byte[] ivHead;
    /**
     * App-side session random; each echo command generates a new one and sends it.
     */
    protected byte[] rndSessionApp;
    /**
     * Device-side session random, taken from the echo command's byte reply.
     */
    protected byte[] rndSessionDevice;

    /**
     * Selects which of the four shared listeners sendCommand installs. It must match the runtime
     * type the command delivers, otherwise the listener's cast throws ClassCastException.
     */
    private enum ValueType{
        STRING,
        DOUBLE,
        INTEGER,
        BOOL
    }

    /**
     * Casts the untyped response to String and shows it in a short toast; any other response type
     * fails at the cast.
     */
    private PairingRequest.ResponseListener stringListener = new PairingRequest.ResponseListener() {
        @Override
        public void onResponse(Object response) {
            onStringResponse((String)response);
        }

        public void onStringResponse(String responseValue){
            Toast.makeText(TestActivity.this, responseValue, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Casts to Double and formats it with Double.toString, so a reply of 21.5 shows as "21.5".
     */
    private PairingRequest.ResponseListener doubleListener = new PairingRequest.ResponseListener() {
        @Override
        public void onResponse(Object response) {
            onDoubleResponse((Double)response);
        }

        public void onDoubleResponse(Double responseValue){
            Toast.makeText(TestActivity.this, Double.toString(responseValue), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Casts to Integer and shows it as decimal text.
     */
    private PairingRequest.ResponseListener integerListener = new PairingRequest.ResponseListener() {
        @Override
        public void onResponse(Object response) {
            onIntegerResponse((Integer)response);
        }

        public void onIntegerResponse(Integer responseValue){
            Toast.makeText(TestActivity.this, Integer.toString(responseValue), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Casts to Boolean. The string concatenation renders a null reply as "null" instead of
     * throwing.
     */
    private PairingRequest.ResponseListener booleanListener = new PairingRequest.ResponseListener() {
        @Override
        public void onResponse(Object response) {
            onBooleanResponse((Boolean)response);
        }

        public void onBooleanResponse(Boolean responseValue){
            Toast.makeText(TestActivity.this, "" + responseValue, Toast.LENGTH_SHORT).show();
        }
    };


    /**
     * Tears down any current transport, switches the manager to BLE and connects to the device's
     * Bluetooth address. The transport has to be initialised before connect, because connect uses
     * whichever transport was set last. The callbacks post their toasts through runOnMainThread,
     * since Toast must be shown from the UI thread.
     */
    private void connectBluetooth(){
        RequestManager.getInstance().disconnect();
        RequestManager.getInstance().initBleTransport();
        RequestManager.getInstance().connect(this, new BleEndpoint(device.getBluetoothAddress()), new RequestManager.ConnectCallback() {

            @Override
            public void onConnectFailed() {
                ThreadUtils.runOnMainThread(TestActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(TestActivity.this, "not connected", Toast.LENGTH_SHORT).show();
                    }
                });

            }

            @Override
            public void onConnected() {
                // Registered only after a successful connect, so a failed first attempt shows a
                // toast but never closes the screen.
                RequestManager.getInstance().setFailureListener(connectionListener);
                ThreadUtils.runOnMainThread(TestActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(TestActivity.this, "connected via BT", Toast.LENGTH_SHORT).show();
                    }
                });
            }

        });
    }

    /**
     * Closes the activity only when the failure is on the active transport. For example, with BLE
     * active a WIFI failure is ignored, while a BLUETOOTH failure calls finish().
     */
    private RequestManager.FailureListener connectionListener = new RequestManager.FailureListener() {
        @Override
        public void onFailure(DeviceManager.ConnectionType connection) {
            if(RequestManager.getInstance().isBleTransport() && connection == DeviceManager.ConnectionType.BLUETOOTH ||
                    !RequestManager.getInstance().isBleTransport() && connection == DeviceManager.ConnectionType.WIFI)
                finish();
        }
    };

    /**
     * Works in two stages. TrimmedResultCommand is first sent over the current link to get a host
     * string, and only when it replies is the old transport dropped and a TCP transport connected
     * to that host on port 2000. Every failure path unchecks wifiSwitch, and that fires the switch
     * listener from onCreate, which may reconnect Bluetooth.
     */
    private void connectWifi(){
        PairingRequest request = new TrimmedResultCommand();
        request.setResponseListener(new PairingRequest.ResponseListener() {
            @Override
            public void onResponse(Object response) {
                onStringResponse((String)response);
            }

            public void onStringResponse(String responseValue){
                RequestManager.getInstance().disconnect();
                RequestManager.getInstance().initSocketTransport();
                // The device's trimmed string reply is used directly as the TCP host; the port is
                // fixed at 2000.
                RequestManager.getInstance().connect(TestActivity.this, new TcpEndpoint(responseValue, 2000), new RequestManager.ConnectCallback() {
                    @Override
                    public void onConnectFailed() {
                        ThreadUtils.runOnMainThread(TestActivity.this, new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(TestActivity.this, "Si è verificato un errore", Toast.LENGTH_SHORT).show();
                                // Unchecking from code calls onCheckedChanged with false, which
                                // reconnects Bluetooth unless BLE is already connected.
                                wifiSwitch.setChecked(false);
                            }
                        });
                    }

                    @Override
                    public void onConnected() {
                        ThreadUtils.runOnMainThread(TestActivity.this, new Runnable() {
                            @Override
                            public void run() {
                                // Here the failure listener is set on the main thread together
                                // with the toast, so it is in place before the success toast
                                // appears.
                                RequestManager.getInstance().setFailureListener(connectionListener);
                                Toast.makeText(TestActivity.this, "connected via WiFi", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }
        });
        request.setErrorListener(new PairingRequest.ErrorListener() {
            @Override
            public void onError(PairingRequest request, PairingResponse response, Failure failure) {
                Toast.makeText(TestActivity.this, "Si è verificato un errore", Toast.LENGTH_SHORT).show();
                wifiSwitch.setChecked(false);
            }

            @Override
            public void onTimeout(PairingRequest request) {
                Toast.makeText(TestActivity.this, "time out", Toast.LENGTH_SHORT).show();
                // A timeout is handled like an error: the switch goes back off, and the screen
                // returns to the Bluetooth path.
                wifiSwitch.setChecked(false);
            }
        });

        RequestManager.getInstance().enqueue(request);
    }

    /**
     * valueType must not be null, because a switch on a null enum throws NullPointerException;
     * onClick only calls this after setting a type. The error listener is shared by both failure
     * kinds and only reports them.
     */
    private void sendCommand(PairingRequest request, ValueType valueType){
        switch (valueType){
            case STRING:
                request.setResponseListener(stringListener);
                break;

            case INTEGER:
                request.setResponseListener(integerListener);
                break;

            case DOUBLE:
                request.setResponseListener(doubleListener);
                break;

            case BOOL:
                request.setResponseListener(booleanListener);
                break;
        }

        request.setErrorListener(new PairingRequest.ErrorListener() {
            @Override
            public void onError(PairingRequest request, PairingResponse response, Failure failure) {
                Toast.makeText(TestActivity.this, "Error", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onTimeout(PairingRequest request) {

                Toast.makeText(TestActivity.this, "Timeout", Toast.LENGTH_SHORT).show();
            }
        });

        // Stays null unless a commit is needed. The commit request gets only an error listener, so
        // its success is silent.
        PairingRequest commit = null;

        // The command code bytes are read little-endian into an int, so a two-byte code {0x26,
        // 0x00} gives 0x26, which requiresCommit accepts. A commit is added only when the switch
        // is on and the code is in that set.
        if(commitSwitch.isChecked() && requiresCommit(ByteUtils.bytesToIntLE(request.getFeatureSpec().getCommand()))){
            commit = new PlainAckCommand();
            commit.setErrorListener(new PairingRequest.ErrorListener() {
                @Override
                public void onError(PairingRequest request, PairingResponse response, Failure failure) {
                    Toast.makeText(TestActivity.this, "Commit Error", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onTimeout(PairingRequest request) {

                    Toast.makeText(TestActivity.this, "Commit Timeout", Toast.LENGTH_SHORT).show();
                }
            });
        }

        // The command is enqueued before its commit so the commit is submitted after the command
        // it confirms.
        RequestManager.getInstance().enqueue(request);

        if(commit != null)
            RequestManager.getInstance().enqueue(commit);
    }

    // Command codes that are followed by a commit request when the commit switch is on
    private boolean requiresCommit(int f){
        return f == 0x26 || f == 0x27|| f == 0x14 || f == 0x12 || f == 0x10 || f == 0x16;
    }

    protected void promptCc(){
        // Shows a text-input dialog with OK and Cancel; only the OK path reaches onInput.
        DialogUtils.showInputDialog(this,
                null,
                "Inserisci il CC",
                null,
                null,
                "OK",
                "Annulla",
                new DialogUtils.InputCallback() {
                    @Override
                    public void onInput(String text) {
                        try{
                            // Non-numeric text, or a number outside int range such as
                            // "3000000000", throws NumberFormatException. The catch also covers
                            // any exception from sendCc, and both show the same invalid-CC toast.
                            int cc = Integer.parseInt(text);
                            sendCc(cc);
                        } catch (Exception e) {
                            Toast.makeText(TestActivity.this, "CC non valido", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Makes a new EC key pair and sends its encoded public half. Both halves replace the fields at
     * once, but sharedSecret from an earlier exchange is not recomputed, so receiveDeviceDhKey
     * must run again afterwards for the secrets to match the new key.
     */
    protected void startDhExchange(){
        // DH exchange initialization
        final SecurityHelper helper = new SecurityHelper();

        KeyPair keyPair = helper.generateEcKeyPair();
        smartphonePrivateKey = keyPair.getPrivate();
        smartphonePublicKey = keyPair.getPublic();
        // encodeFixed64 produces the byte form sent in TimedBytesAckCommand; the same bytes are
        // logged in hex first.
        byte[] appDhPublicKey = helper.encodeFixed64((ECPublicKey) keyPair.getPublic());

       Log.d(logTag, "App DH publickey: " + ByteUtils.toHexString(appDhPublicKey));

        PairingRequest request = new TimedBytesAckCommand(appDhPublicKey);
        request.setResponseListener(new PairingRequest.ResponseListener() {
            @Override
            public void onResponse(Object response) {
                onBooleanResponse((Boolean)response);
            }

            public void onBooleanResponse(Boolean responseValue){
                Toast.makeText(TestActivity.this, "fatto", Toast.LENGTH_SHORT).show();
            }
        });
        request.setErrorListener(new PairingRequest.ErrorListener() {
            @Override
            public void onError(PairingRequest request, PairingResponse response, Failure failure) {
                Toast.makeText(TestActivity.this, "Si è verificato un errore", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onTimeout(PairingRequest request) {
                Toast.makeText(TestActivity.this, "time out", Toast.LENGTH_SHORT).show();
            }
        });
        RequestManager.getInstance().enqueue(request);
    }

    /**
     * Fetches the device certificate, stores it for later signature checks, and shows the
     * verification result in an alert dialog. The activity context is passed to verifyCertificate
     * along with the certificate.
     */
    protected void verifyCertificate(){
        final SecurityHelper helper = new SecurityHelper();
        PairingRequest request = new CertificateCommand();
        request.setResponseListener(new PairingRequest.ResponseListener() {
            @Override
            public void onResponse(Object response) {
                onCertificateResponse((X509Certificate)response);
            }

            public void onCertificateResponse(X509Certificate cert){
                // Assigned before verification, so a certificate that fails the check is still
                // used by verifySignature.
                certificate = cert;

                String message;

                if (helper.verifyCertificate(TestActivity.this, cert))
                    message = "Certificato valido!";
                else
                    message = "Certificato non valido";

                DialogUtils.showAlert(TestActivity.this, message, null);
            }
        });
        request.setErrorListener(new PairingRequest.ErrorListener() {
            @Override
            public void onError(PairingRequest request, PairingResponse response, Failure failure) {
                Toast.makeText(TestActivity.this, "Si è verificato un errore", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onTimeout(PairingRequest request) {
                Toast.makeText(TestActivity.this, "time out", Toast.LENGTH_SHORT).show();
            }
        });

        RequestManager.getInstance().enqueue(request);
    }

    /**
     * Fetches the device's DH public key and derives sharedSecret from it with the stored
     * smartphonePrivateKey. startDhExchange must have run first so that private key exists.
     */
    protected void receiveDeviceDhKey(){
        final SecurityHelper helper = new SecurityHelper();
        PairingRequest request = new KeyPairCommand();
        request.setResponseListener(new PairingRequest.ResponseListener() {
            @Override
            public void onResponse(Object response) {
                onKeyedPayloadResponse((KeyedPayload)response);
            }

            public void onKeyedPayloadResponse(KeyedPayload keyedPayload){
                deviceDhPublicKey = keyedPayload;
                sharedSecret = helper.ecdhSecret(keyedPayload.getPublicKey(), smartphonePrivateKey);
                Log.d(logTag, "Fw DH Publickey: " + ByteUtils.toHexString(deviceDhPublicKey.getPayload()));

                // The alert shows the public key's toString form; the raw payload bytes go only to
                // the log.
                String devicePubKey = keyedPayload.getPublicKey().toString();
                DialogUtils.showAlert(TestActivity.this, devicePubKey, null);
            }
        });
        request.setErrorListener(new PairingRequest.ErrorListener() {
            @Override
            public void onError(PairingRequest request, PairingResponse response, Failure failure) {
                Toast.makeText(TestActivity.this, "Si è verificato un errore", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onTimeout(PairingRequest request) {
                Toast.makeText(TestActivity.this, "time out", Toast.LENGTH_SHORT).show();
            }
        });
        RequestManager.getInstance().enqueue(request);
    }

    /**
     * Requests the firmware's to-be-signed bytes and displays them with ByteUtils.toIndexedString
     * as well as logging them in hex.
     */
    protected void fetchFwToBeSigned(){
        PairingRequest request = new TimedRawBytesCommand();
        request.setResponseListener(new PairingRequest.ResponseListener() {
            @Override
            public void onResponse(Object response) {
                onBytesResponse((byte[])response);
            }

            public void onBytesResponse(byte[] bytes){
                toBeSignedFw = bytes;
                Log.d(logTag, "To be signed fw: " + ByteUtils.toHexString(toBeSignedFw));
                DialogUtils.showAlert(TestActivity.this, ByteUtils.toIndexedString(bytes), null);
            }
        });
        request.setErrorListener(new PairingRequest.ErrorListener() {
            @Override
            public void onError(PairingRequest request, PairingResponse response, Failure failure) {
                Toast.makeText(TestActivity.this, "Si è verificato un errore", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onTimeout(PairingRequest request) {
                Toast.makeText(TestActivity.this, "time out", Toast.LENGTH_SHORT).show();
            }
        });
        RequestManager.getInstance().enqueue(request);
    }

    /**
     * Asks the device for its LTK and compares it byte for byte with the local ltk, which
     * sendUserCounter or the pairing run derived. The guard checks sharedSecret, from which ltk
     * was derived.
     */
    protected void verifyLtk(){
        PairingRequest request = new TimedEchoCommand();
        request.setResponseListener(new PairingRequest.ResponseListener() {
            @Override
            public void onResponse(Object response) {
                onBytesResponse((byte[])response);
            }

            public void onBytesResponse(byte[] data){
                if(sharedSecret == null){
                    Toast.makeText(TestActivity.this, "SharedSecret not found", Toast.LENGTH_SHORT).show();
                    return;
                }

                String message;

                // Arrays.equals is true only when both arrays have the same length and the same
                // bytes in the same order.
                if(Arrays.equals(data, ltk))
                    message = "LTK valida!";
                else
                    message = "LTK non valida";

                DialogUtils.showAlert(TestActivity.this, message, null);
            }
        });
        request.setErrorListener(new PairingRequest.ErrorListener() {
            @Override
            public void onError(PairingRequest request, PairingResponse response, Failure failure) {
                Toast.makeText(TestActivity.this, "Si è verificato un errore", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onTimeout(PairingRequest request) {
                Toast.makeText(TestActivity.this, "time out", Toast.LENGTH_SHORT).show();
            }
        });
        RequestManager.getInstance().enqueue(request);
    }

    /**
     * Asks the device for its copy of the ECDH secret and compares it with the local sharedSecret.
     * All three inputs of the ECDH step must exist, or a toast names the first one missing and
     * nothing is compared.
     */
    protected void verifySharedSecret(){
        PairingRequest request = new RawReplyCommand();
        request.setResponseListener(new PairingRequest.ResponseListener() {
            @Override
            public void onResponse(Object response) {
                onBytesResponse((byte[])response);
            }

            public void onBytesResponse(byte[] bytes){
                if(deviceDhPublicKey == null){
                    Toast.makeText(TestActivity.this, "Device DH PublicKey not found", Toast.LENGTH_SHORT).show();
                    return;
                }

                if(smartphonePrivateKey == null){
                    Toast.makeText(TestActivity.this, "Smartphone PrivateKey not found", Toast.LENGTH_SHORT).show();
                    return;
                }

                if(sharedSecret == null){
                    Toast.makeText(TestActivity.this, "Shared secret not found", Toast.LENGTH_SHORT).show();
                    return;
                }

                String message;

                if(Arrays.equals(bytes, sharedSecret))
                    message = "Shared secret valida!";
                else
                    message = "Shared secret non valido";

                DialogUtils.showAlert(TestActivity.this, message, null);
            }
        });
        request.setErrorListener(new PairingRequest.ErrorListener() {
            @Override
            public void onError(PairingRequest request, PairingResponse response, Failure failure) {
                Toast.makeText(TestActivity.this, "Si è verificato un errore", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onTimeout(PairingRequest request) {
                Toast.makeText(TestActivity.this, "time out", Toast.LENGTH_SHORT).show();
            }
        });
        RequestManager.getInstance().enqueue(request);
    }

    /**
     * Checks the firmware's signature over both DH public keys against the certificate's public
     * key. It needs the app key pair, the device DH key and the certificate already fetched; the
     * first missing one is reported and the check stops.
     */
    protected void verifySignature(){
        final SecurityHelper helper = new SecurityHelper();
        PairingRequest request = new TimedBytesCommand();
        request.setResponseListener(new PairingRequest.ResponseListener() {
            @Override
            public void onResponse(Object response) {
                onBytesResponse((byte[])response);
            }

            public void onBytesResponse(byte[] bytes){

                Log.d(logTag, "Fw signature: " + ByteUtils.toHexString(bytes));

                if(smartphonePublicKey == null){
                    Toast.makeText(TestActivity.this, "Smartphone PublicKey not found", Toast.LENGTH_SHORT).show();
                    return;
                }

                if(deviceDhPublicKey == null){
                    Toast.makeText(TestActivity.this, "Device DH PublicKey not found", Toast.LENGTH_SHORT).show();
                    return;
                }

                if(certificate == null){
                    Toast.makeText(TestActivity.this, "Certificate not found", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Both keys are re-encoded with encodeRawPublicKey instead of reusing
                // encodeFixed64 output, so the blob matches whatever layout that encoder gives.
                byte[] appPubKeyRaw = helper.encodeRawPublicKey((ECPublicKey) smartphonePublicKey);
                byte[] fwPubKeyRaw = helper.encodeRawPublicKey((ECPublicKey) deviceDhPublicKey.getPublicKey());

                // The device key comes first, then the app key. For example, with a 3-byte device
                // key and a 2-byte app key the blob is 5 bytes: indices 0–2 device, 3–4 app.
                int toBeSignedLength = fwPubKeyRaw.length + appPubKeyRaw.length;
                byte[] toBeSignedApp = new byte[toBeSignedLength];
                int efI = 0;

                for(int i = 0; i < fwPubKeyRaw.length; i++)
                    toBeSignedApp[i] = fwPubKeyRaw[i];

                // efI starts at 0 and advances with i, so each step copies appPubKeyRaw[i -
                // fwPubKeyRaw.length]; in the 3+2 example, i = 3, 4 reads app bytes 0, 1.
                for(int i = fwPubKeyRaw.length; i < toBeSignedLength; i++){
                    toBeSignedApp[i] = appPubKeyRaw[efI++];
                }

                Log.d(logTag, "To be signed app: " + ByteUtils.toHexString(toBeSignedApp));

                String message;

                // The reply bytes are treated as the signature and checked with the certificate's
                // public key, not with either DH key.
                if(helper.verifySignature(toBeSignedApp, bytes, certificate.getPublicKey()))
                    message = "Firma verificata!";
                else
                    message = "Firma non valida";

                DialogUtils.showAlert(TestActivity.this, message, null);
            }
        });
        request.setErrorListener(new PairingRequest.ErrorListener() {
            @Override
            public void onError(PairingRequest request, PairingResponse response, Failure failure) {
                Toast.makeText(TestActivity.this, "Si è verificato un errore", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onTimeout(PairingRequest request) {
                Toast.makeText(TestActivity.this, "time out", Toast.LENGTH_SHORT).show();
            }
        });

        RequestManager.getInstance().enqueue(request);
    }

    /**
     * Builds all eight pairing requests and their callbacks on the calling thread, then enqueues
     * them from a background thread in a fixed order. The key pair, app random and IV head are
     * created at once, before any reply. The reply callbacks depend on one another: the DH reply
     * needs the private key set here, the signature reply needs the certificate and device key
     * from earlier replies, and the counter reply derives ltk from the sharedSecret that the DH
     * reply sets. The sequence therefore relies on replies being handled in enqueue order.
     */
    public void runPairingSequence(){
        // A single error listener is shared by all eight requests, so a toast does not say which
        // step failed; later requests stay in the queue regardless.
        PairingRequest.ErrorListener errorListener = new PairingRequest.ErrorListener() {
            @Override
            public void onError(PairingRequest request, PairingResponse response, Failure failure) {
                Toast.makeText(TestActivity.this, "Si è verificato un errore", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onTimeout(PairingRequest request) {
                Toast.makeText(TestActivity.this, "time out", Toast.LENGTH_SHORT).show();
            }
        };

        final SecurityHelper helper = new SecurityHelper();

        // Certificate exchange
        PairingRequest certCommand = new CertificateCommand();
        certCommand.setResponseListener(new PairingRequest.ResponseListener() {
            @Override
            public void onResponse(Object response) {
                onCertificateResponse((X509Certificate)response);
            }

            public void onCertificateResponse(X509Certificate cert){
                // Stored before verification, as in verifyCertificate, and the result is shown
                // only as a toast so the sequence is not blocked by a dialog.
                certificate = cert;

                if (helper.verifyCertificate(TestActivity.this, cert))
                    Toast.makeText(TestActivity.this, "certificato valido", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(TestActivity.this, "certificato non valido", Toast.LENGTH_SHORT).show();

            }
        });
        certCommand.setErrorListener(errorListener);

        // DH exchange initialization

        KeyPair keyPair = helper.generateEcKeyPair();
        // Set synchronously here, so the DH reply callback finds the private key no matter how
        // quickly it arrives.
        smartphonePrivateKey = keyPair.getPrivate();
        smartphonePublicKey = keyPair.getPublic();
        byte[] appDhPublicKey = helper.encodeFixed64((ECPublicKey) keyPair.getPublic());

        Log.d(logTag, "App DH publickey: " + ByteUtils.toHexString(appDhPublicKey));

        PairingRequest dhInitCommand = new TimedBytesAckCommand(appDhPublicKey);
        dhInitCommand.setResponseListener(new PairingRequest.ResponseListener() {
            @Override
            public void onResponse(Object response) {
                onBooleanResponse((Boolean)response);
            }

            public void onBooleanResponse(Boolean responseValue){
                Toast.makeText(TestActivity.this, "DH init pairing OK", Toast.LENGTH_SHORT).show();
            }
        });
        dhInitCommand.setErrorListener(errorListener);

        // DH exchange
        PairingRequest dhCommand = new KeyPairCommand();
        dhCommand.setResponseListener(new PairingRequest.ResponseListener() {
            @Override
            public void onResponse(Object response) {
                onKeyedPayloadResponse((KeyedPayload)response);
            }

            public void onKeyedPayloadResponse(KeyedPayload keyedPayload){
                // Sets deviceDhPublicKey and sharedSecret, which the signature and counter
                // callbacks further down the queue read.
                deviceDhPublicKey = keyedPayload;
                sharedSecret = helper.ecdhSecret(keyedPayload.getPublicKey(), smartphonePrivateKey);
                Log.d(logTag, "Fw DH Publickey: " + ByteUtils.toHexString(deviceDhPublicKey.getPayload()));

                Toast.makeText(TestActivity.this, "Fw DH public key OK", Toast.LENGTH_SHORT).show();
            }
        });
        dhCommand.setErrorListener(errorListener);

        // Verify the integrity of the two keys with the signature
        PairingRequest signatureCommand = new TimedBytesCommand();
        signatureCommand.setResponseListener(new PairingRequest.ResponseListener() {
            @Override
            public void onResponse(Object response) {
                onBytesResponse((byte[])response);
            }

            // Same blob construction and checks as verifySignature: device raw key followed by app
            // raw key, verified with the certificate's public key, with the result shown as a
            // toast.
            public void onBytesResponse(byte[] bytes){

                Log.d(logTag, "Fw signature: " + ByteUtils.toHexString(bytes));

                if(smartphonePublicKey == null){
                    Toast.makeText(TestActivity.this, "Smartphone PublicKey not found", Toast.LENGTH_SHORT).show();
                    return;
                }

                if(deviceDhPublicKey == null){
                    Toast.makeText(TestActivity.this, "Device DH PublicKey not found", Toast.LENGTH_SHORT).show();
                    return;
                }

                if(certificate == null){
                    Toast.makeText(TestActivity.this, "Certificate not found", Toast.LENGTH_SHORT).show();
                    return;
                }

                byte[] appPubKeyRaw = helper.encodeRawPublicKey((ECPublicKey) smartphonePublicKey);
                byte[] fwPubKeyRaw = helper.encodeRawPublicKey((ECPublicKey) deviceDhPublicKey.getPublicKey());

                int toBeSignedLength = fwPubKeyRaw.length + appPubKeyRaw.length;
                byte[] toBeSignedApp = new byte[toBeSignedLength];
                int efI = 0;

                for(int i = 0; i < fwPubKeyRaw.length; i++)
                    toBeSignedApp[i] = fwPubKeyRaw[i];

                for(int i = fwPubKeyRaw.length; i < toBeSignedLength; i++){
                    toBeSignedApp[i] = appPubKeyRaw[efI++];
                }

                Log.d(logTag, "To be signed app: " + ByteUtils.toHexString(toBeSignedApp));

                String message;

                if(helper.verifySignature(toBeSignedApp, bytes, certificate.getPublicKey()))
                    message = "Firma verificata!";
                else
                    message = "Firma non valida";

                Toast.makeText(TestActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
        signatureCommand.setErrorListener(errorListener);

        // User ID exchange
        final byte[] hashUserId = helper.sha256Truncate8(userId.getBytes());

        PairingRequest sendHashCommand = new BytesPayloadCommand(hashUserId);
        sendHashCommand.setResponseListener(new PairingRequest.ResponseListener() {
            @Override
            public void onResponse(Object response) {
                onBooleanResponse((Boolean)response);
            }

            public void onBooleanResponse(Boolean responseValue){
                Toast.makeText(TestActivity.this, "hashUserId " + ByteUtils.toHexString(hashUserId), Toast.LENGTH_SHORT).show();
            }
        });
        sendHashCommand.setErrorListener(errorListener);

        // User counter exchange
        PairingRequest counterCommand = new IntByteCommand(userCounter);
        counterCommand.setResponseListener(new PairingRequest.ResponseListener() {
            @Override
            public void onResponse(Object response) {
                onIntegerResponse((Integer)response);
            }

            public void onIntegerResponse(Integer responseValue){
                // The device's reply replaces the local counter before ltk is derived. If the DH
                // reply has not yet set sharedSecret, the derivation receives null.
                userCounter = responseValue;
                Toast.makeText(TestActivity.this, "userCounter: " + userCounter, Toast.LENGTH_SHORT).show();

                ltk = helper.sha256Truncate16(sharedSecret);
            }
        });
        counterCommand.setErrorListener(errorListener);

        // Session random exchange
        rndSessionApp = helper.generateRandomBytes();

        PairingRequest sessionSaltCommand = new EchoBytesCommand(rndSessionApp);
        sessionSaltCommand.setResponseListener(new PairingRequest.ResponseListener() {
            @Override
            public void onResponse(Object response) {
                onBytesResponse((byte[])response);
            }

            public void onBytesResponse(byte[] bytes){

                rndSessionDevice = bytes;
                Toast.makeText(TestActivity.this, "rndSessionDevice: " + ByteUtils.toHexString(rndSessionDevice), Toast.LENGTH_SHORT).show();
            }
        });
        sessionSaltCommand.setErrorListener(errorListener);

        // IVHead exchange
        ivHead = helper.generateSessionSalt();
        Log.d(logTag, "IVHead: " + ByteUtils.toHexString(ivHead));
        PairingRequest ivHeadCommand = new BytesPayloadAckCommand(ivHead);
        ivHeadCommand.setResponseListener(new PairingRequest.ResponseListener() {
            @Override
            public void onResponse(Object response) {
                onBooleanResponse((Boolean)response);
            }

            public void onBooleanResponse(Boolean responseValue){
                Toast.makeText(TestActivity.this, "fatto", Toast.LENGTH_SHORT).show();
            }
        });
        ivHeadCommand.setErrorListener(errorListener);

        // Enqueueing runs off the UI thread; all replies still come through the listeners built
        // above.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    RequestManager.getInstance().enqueue(certCommand);
                    RequestManager.getInstance().enqueue(dhInitCommand);
                    RequestManager.getInstance().enqueue(dhCommand);
                    RequestManager.getInstance().enqueue(signatureCommand);
                    RequestManager.getInstance().enqueue(sendHashCommand);
                    RequestManager.getInstance().enqueue(counterCommand);
                    RequestManager.getInstance().enqueue(sessionSaltCommand);
                    RequestManager.getInstance().enqueue(ivHeadCommand);
                } catch (Exception e) {

                }
            }
        });

        thread.start();
    }

    /**
     * Sends the parsed CC as an IntPayloadCommand and confirms with a toast when the Boolean reply
     * arrives.
     */
    protected void sendCc(int cc){
        PairingRequest request = new IntPayloadCommand(cc);
        request.setResponseListener(new PairingRequest.ResponseListener() {
            @Override
            public void onResponse(Object response) {
                onBooleanResponse((Boolean)response);
            }

            public void onBooleanResponse(Boolean responseValue){
                Toast.makeText(TestActivity.this, "CC inviato", Toast.LENGTH_SHORT).show();
            }
        });
        request.setErrorListener(new PairingRequest.ErrorListener() {
            @Override
            public void onError(PairingRequest request, PairingResponse response, Failure failure) {
                Toast.makeText(TestActivity.this, "Si è verificato un errore", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onTimeout(PairingRequest request) {
                Toast.makeText(TestActivity.this, "time out", Toast.LENGTH_SHORT).show();
            }
        });
        RequestManager.getInstance().enqueue(request);
    }

    /**
     * Sends the same hashed user id as the pairing sequence, so it can be repeated on its own
     * after the other steps.
     */
    protected void sendHashUserId(){
        final SecurityHelper helper = new SecurityHelper();
        final byte[] hashUserId = helper.sha256Truncate8(userId.getBytes());

        PairingRequest request = new BytesPayloadCommand(hashUserId);
        request.setResponseListener(new PairingRequest.ResponseListener() {
            @Override
            public void onResponse(Object response) {
                onBooleanResponse((Boolean)response);
            }

            public void onBooleanResponse(Boolean responseValue){
                Toast.makeText(TestActivity.this, "fatto", Toast.LENGTH_SHORT).show();
            }
        });
        request.setErrorListener(new PairingRequest.ErrorListener() {
            @Override
            public void onError(PairingRequest request, PairingResponse response, Failure failure) {
                Toast.makeText(TestActivity.this, "Si è verificato un errore", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onTimeout(PairingRequest request) {
                Toast.makeText(TestActivity.this, "time out", Toast.LENGTH_SHORT).show();
            }
        });
        RequestManager.getInstance().enqueue(request);
    }

    /**
     * Replaces ivHead with a new value on every call, before the device acknowledges it; the last
     * value generated is the one enableSecurity uses.
     */
    protected void sendIvHead(){
        final SecurityHelper helper = new SecurityHelper();
        ivHead = helper.generateSessionSalt();
        PairingRequest request = new BytesPayloadAckCommand(ivHead);
        request.setResponseListener(new PairingRequest.ResponseListener() {
            @Override
            public void onResponse(Object response) {
                onBooleanResponse((Boolean)response);
            }

            public void onBooleanResponse(Boolean responseValue){
                Toast.makeText(TestActivity.this, "fatto", Toast.LENGTH_SHORT).show();
            }
        });
        request.setErrorListener(new PairingRequest.ErrorListener() {
            @Override
            public void onError(PairingRequest request, PairingResponse response, Failure failure) {
                Toast.makeText(TestActivity.this, "Si è verificato un errore", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onTimeout(PairingRequest request) {
                Toast.makeText(TestActivity.this, "time out", Toast.LENGTH_SHORT).show();
            }
        });
        RequestManager.getInstance().enqueue(request);
    }

    /**
     * Sends a TimedIntPayloadCommand with a fixed argument and shows the byte reply as hex.
     */
    protected void readDeviceInfo(){
        PairingRequest request = new TimedIntPayloadCommand(123456);
        request.setResponseListener(new PairingRequest.ResponseListener() {
            @Override
            public void onResponse(Object response) {
                onBytesResponse((byte[])response);
            }

            public void onBytesResponse(byte[] responseValue){
                Toast.makeText(TestActivity.this, ByteUtils.toHexString(responseValue), Toast.LENGTH_SHORT).show();
            }
        });
        request.setErrorListener(new PairingRequest.ErrorListener() {
            @Override
            public void onError(PairingRequest request, PairingResponse response, Failure failure) {
                Toast.makeText(TestActivity.this, "Si è verificato un errore", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onTimeout(PairingRequest request) {
                Toast.makeText(TestActivity.this, "time out", Toast.LENGTH_SHORT).show();
            }
        });
        RequestManager.getInstance().enqueue(request);
    }

    /**
     * Generates a new app random on each call and stores the device's reply bytes as its random;
     * both are passed to createSession.
     */
    protected void sendSessionRandom(){
        final SecurityHelper helper = new SecurityHelper();
        rndSessionApp = helper.generateRandomBytes();
        PairingRequest request = new EchoBytesCommand(rndSessionApp);
        request.setResponseListener(new PairingRequest.ResponseListener() {
            @Override
            public void onResponse(Object response) {
                onBytesResponse((byte[])response);
            }

            public void onBytesResponse(byte[] bytes){

                rndSessionDevice = bytes;
                Toast.makeText(TestActivity.this, "rndSessionDevice: " + ByteUtils.toHexString(rndSessionDevice), Toast.LENGTH_SHORT).show();
            }
        });
        request.setErrorListener(new PairingRequest.ErrorListener() {
            @Override
            public void onError(PairingRequest request, PairingResponse response, Failure failure) {
                Toast.makeText(TestActivity.this, "Si è verificato un errore", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onTimeout(PairingRequest request) {
                Toast.makeText(TestActivity.this, "time out", Toast.LENGTH_SHORT).show();
            }
        });
        RequestManager.getInstance().enqueue(request);
    }

    /**
     * Sends the current counter, takes the device's value and derives ltk from sharedSecret.
     * receiveDeviceDhKey must have finished first so sharedSecret exists.
     */
    protected void sendUserCounter(){
        final SecurityHelper helper = new SecurityHelper();
        PairingRequest request = new IntByteCommand(userCounter);
        request.setResponseListener(new PairingRequest.ResponseListener() {
            @Override
            public void onResponse(Object response) {
                onIntegerResponse((Integer)response);
            }

            public void onIntegerResponse(Integer integer){
                userCounter = integer;
                Toast.makeText(TestActivity.this, "userCounter: " + userCounter, Toast.LENGTH_SHORT).show();

                ltk = helper.sha256Truncate16(sharedSecret);
            }
        });
        request.setErrorListener(new PairingRequest.ErrorListener() {
            @Override
            public void onError(PairingRequest request, PairingResponse response, Failure failure) {
                Toast.makeText(TestActivity.this, "Si è verificato un errore", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onTimeout(PairingRequest request) {
                Toast.makeText(TestActivity.this, "time out", Toast.LENGTH_SHORT).show();
            }
        });
        RequestManager.getInstance().enqueue(request);
    }

    /**
     * Checks the listed fields first and stops with a toast if any is missing. It then initialises
     * the user-data store, sets the nonce base, creates the session from the collected material
     * and enables encryption.
     */
    public void enableSecurity(){
        if(device == null ||
                userId == null ||
                sharedSecret == null ||
                ltk == null ||
                rndSessionApp == null ||
                rndSessionDevice == null) {
            Toast.makeText(this, "Dati insufficienti", Toast.LENGTH_SHORT).show();
            return;

        }

        // The serial number and user id both use the platform default charset from getBytes().
        byte[] serialNumber = device.getSerialNumber().getBytes();
        byte[] userIdBytes = userId.getBytes();

        // init runs before setNonceBase and createSession, so the store is given a context before
        // it receives data.
        RequestManager.getInstance().getUserData().init(getApplicationContext());
        RequestManager.getInstance().getUserData().setNonceBase(ivHead);
        RequestManager.getInstance().getUserData().createSession(
                serialNumber,
                userIdBytes,
                userCounter,
                sharedSecret,
                ltk,
                rndSessionApp,
                rndSessionDevice);

        // && short-circuits, so encryption is only requested once the session reports ready. A
        // false from either call shows the same insufficient-data toast.
        if(RequestManager.getInstance().getUserData().isReady() && RequestManager.getInstance().setEncryptionEnabled(true))
            Toast.makeText(this, "Sicurezza abilitata", Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(this, "Dati insufficienti", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed(){
        // The link is dropped after the default back handling, so leaving the screen by Back
        // always ends the connection.
        super.onBackPressed();
        RequestManager.getInstance().disconnect();
    }

    /**
     * Maps each button id either to a single command with the ValueType its reply has, or to a
     * multi-step helper that builds its own listeners and returns early. Some button ids do not
     * match the helper they call: button_int_byte prompts for the CC, button_echo sends the
     * session random, button_text_echo sends the user hash, and button_send_random reads device
     * info.
     */
    @Override
    public void onClick(View view) {
        PairingRequest request;
        ValueType responseType = null;

        switch (view.getId()){
            case R.id.button_ack_true:
                request = new AckTrueCommand();
                responseType = ValueType.BOOL;
                break;

            case R.id.button_ack_one:
                request = new AckOneCommand();
                responseType = ValueType.BOOL;
                break;

            case R.id.button_plain_ack:
                request = new PlainAckCommand();
                responseType = ValueType.BOOL;
                break;

            case R.id.button_simple_ack:
                request = new SimpleAckCommand();
                responseType = ValueType.BOOL;
                break;

            case R.id.button_plain_status:
                request = new PlainStatusCommand();
                responseType = ValueType.BOOL;
                break;

            case R.id.button_int_status:
                request = new IntStatusCommand();
                responseType = ValueType.INTEGER;
                break;

            case R.id.button_result_number:
                request = new ResultNumberCommand();
                responseType = ValueType.INTEGER;
                break;

            case R.id.button_result_code:
                request = new ResultCodeCommand();
                responseType = ValueType.INTEGER;
                break;

            case R.id.button_text_result:
                request = new TextResultCommand();
                responseType = ValueType.STRING;
                break;

            case R.id.button_trimmed_result:
                request = new TrimmedResultCommand();
                responseType = ValueType.STRING;
                break;

            case R.id.button_code_result:
                request = new CodeResultCommand();
                responseType = ValueType.INTEGER;
                break;

            case R.id.button_text_reply:
                request = new TextReplyCommand();
                responseType = ValueType.STRING;
                break;

            case R.id.button_trimmed_reply:
                request = new TrimmedReplyCommand();
                responseType = ValueType.STRING;
                break;

            case R.id.button_plain_text:
                request = new PlainTextCommand();
                responseType = ValueType.STRING;
                break;

            case R.id.button_trimmed_text:
                request = new TrimmedTextCommand();
                responseType = ValueType.STRING;
                break;

            case R.id.button_trimmed_string:
                request = new TrimmedStringCommand();
                responseType = ValueType.STRING;
                break;

            case R.id.button_trimmed_ascii:
                request = new TrimmedAsciiCommand();
                responseType = ValueType.STRING;
                break;

            case R.id.button_tenths_double:
                request = new TenthsDoubleCommand();
                responseType = ValueType.DOUBLE;
                break;

            case R.id.button_flag_byte:

                // The spinner position becomes the byte argument; see the spinner fields for the
                // range.
                request = new FlagByteCommand((byte)flagByteSpinner.getSelectedItemPosition());
                responseType = ValueType.BOOL;
                break;

            case R.id.button_short_payload:
                try{
                    // The input field is parsed as int. If parsing fails, request becomes null, so
                    // the end of the method also shows its missing-call toast after the format
                    // error.
                    int p = Integer.parseInt(inputField.getText().toString());
                    request = new ShortPayloadCommand(p);
                    responseType = ValueType.BOOL;
                } catch (Exception e) {
                    request = null;
                    Toast.makeText(this, "number format error", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.button_byte_param:
                request = new ByteParamCommand((byte)byteParamSpinner.getSelectedItemPosition());
                responseType = ValueType.BOOL;
                break;

            case R.id.button_byte_arg:
                request = new ByteArgCommand((byte)byteArgSpinner.getSelectedItemPosition());
                responseType = ValueType.BOOL;
                break;

            case R.id.button_text_payload:
                // The raw text is sent as is; an empty field sends an empty string.
                request = new TextPayloadCommand(inputField.getText().toString());
                responseType = ValueType.BOOL;
                break;

            case R.id.button_int_byte:
                promptCc();
                return;

            case R.id.button_echo:
                sendSessionRandom();
                return;

            case R.id.button_text_byte:
                request = new TextCommandWithFlag(inputField.getText().toString());
                responseType = ValueType.BOOL;
                break;

            case R.id.button_text_ack:
                request = new TextAckCommand(inputField.getText().toString());
                responseType = ValueType.BOOL;
                break;

            case R.id.button_text_echo:
                sendHashUserId();
                return;

            case R.id.button_send_iv_head:
                sendIvHead();
                return;

            case R.id.button_send_counter:
                sendUserCounter();
                return;

            case R.id.button_enable_encryption:
                enableSecurity();
                return;

            case R.id.button_start_pairing:
                runPairingSequence();
                return;

            case R.id.button_send_random:
                readDeviceInfo();
                return;

            case R.id.button_bool_result:
                request = new BoolResultCommand();
                responseType = ValueType.BOOL;
                break;

            case R.id.button_start_dh:
                startDhExchange();
                return;

            case R.id.button_dh_key:
                receiveDeviceDhKey();
                return;

            case R.id.button_certificate:
                verifyCertificate();
                return;

            case R.id.button_to_be_signed:
                fetchFwToBeSigned();
                return;

            case R.id.button_signature:
                verifySignature();
                return;

            case R.id.button_shared_secret:
                verifySharedSecret();
                return;

            case R.id.button_ltk:
                verifyLtk();
                return;

            case R.id.button_tenths_arg:
                request = new TenthsArgCommand((byte)tenthsSpinner.getSelectedItemPosition());
                responseType = ValueType.DOUBLE;
                break;

            case R.id.button_tenths_byte:
                request = new TenthsByteCommand((byte)tenthsSpinner.getSelectedItemPosition());
                responseType = ValueType.DOUBLE;
                break;

            case R.id.button_timed_test:
                request = new TimedTextCommand();
                responseType = ValueType.STRING;
                break;

            case R.id.button_timed_tenths:
                request = new TimedTenthsCommand();
                responseType = ValueType.DOUBLE;
                break;

            // An unmapped id leaves request null and leads to the missing-call toast.
            default:
                request = null;
        }

        // Every branch that leaves request non-null also sets responseType, so sendCommand never
        // receives a null type.
        if(request != null)
            sendCommand(request, responseType);
        else
            Toast.makeText(this, "Missing call", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        // The screen must be started with an extra under "Extra-device" holding a ClimaDevice.
        // Without any extras, getExtras() returns null and this line throws.
        device = (ClimaDevice)getIntent().getExtras().get("Extra-device");
        inputField = findViewById(R.id.text_input);
        commitSwitch = findViewById(R.id.commit_switch);
        wifiSwitch = findViewById(R.id.wifi_switch);

        byteArgSpinner = findViewById(R.id.byte_arg_spinner);
        byteParamSpinner = findViewById(R.id.byte_param_spinner);
        tenthsSpinner = findViewById(R.id.tenths_spinner);
        flagByteSpinner = findViewById(R.id.flag_byte_spinner);

        findViewById(R.id.button_ack_one).setOnClickListener(this);
        findViewById(R.id.button_ack_true).setOnClickListener(this);
        findViewById(R.id.button_plain_ack).setOnClickListener(this);

        findViewById(R.id.button_trimmed_string).setOnClickListener(this);
        findViewById(R.id.button_text_payload).setOnClickListener(this);
        findViewById(R.id.button_plain_text).setOnClickListener(this);
        findViewById(R.id.button_text_ack).setOnClickListener(this);
        findViewById(R.id.button_trimmed_ascii).setOnClickListener(this);
        findViewById(R.id.button_text_byte).setOnClickListener(this);
        findViewById(R.id.button_trimmed_text).setOnClickListener(this);
        findViewById(R.id.button_timed_test).setOnClickListener(this);
        findViewById(R.id.button_simple_ack).setOnClickListener(this);
        findViewById(R.id.button_short_payload).setOnClickListener(this);

        findViewById(R.id.button_tenths_double).setOnClickListener(this);
        findViewById(R.id.button_byte_arg).setOnClickListener(this);
        findViewById(R.id.button_code_result).setOnClickListener(this);
        findViewById(R.id.button_byte_param).setOnClickListener(this);
        findViewById(R.id.button_result_number).setOnClickListener(this);

        findViewById(R.id.button_plain_status).setOnClickListener(this);
        findViewById(R.id.button_timed_tenths).setOnClickListener(this);
        findViewById(R.id.button_trimmed_result).setOnClickListener(this);
        findViewById(R.id.button_tenths_arg).setOnClickListener(this);
        findViewById(R.id.button_tenths_byte).setOnClickListener(this);

        findViewById(R.id.button_text_reply).setOnClickListener(this);
        findViewById(R.id.button_result_code).setOnClickListener(this);
        findViewById(R.id.button_text_result).setOnClickListener(this);
        findViewById(R.id.button_trimmed_reply).setOnClickListener(this);

        findViewById(R.id.button_flag_byte).setOnClickListener(this);
        findViewById(R.id.button_int_status).setOnClickListener(this);
        findViewById(R.id.button_bool_result).setOnClickListener(this);

        findViewById(R.id.button_certificate).setOnClickListener(this);
        findViewById(R.id.button_shared_secret).setOnClickListener(this);
        findViewById(R.id.button_start_dh).setOnClickListener(this);
        findViewById(R.id.button_dh_key).setOnClickListener(this);
        findViewById(R.id.button_signature).setOnClickListener(this);
        findViewById(R.id.button_to_be_signed).setOnClickListener(this);
        findViewById(R.id.button_ltk).setOnClickListener(this);

        findViewById(R.id.button_send_counter).setOnClickListener(this);
        findViewById(R.id.button_send_iv_head).setOnClickListener(this);
        findViewById(R.id.button_enable_encryption).setOnClickListener(this);

        findViewById(R.id.button_start_pairing).setOnClickListener(this);

        findViewById(R.id.button_send_random).setOnClickListener(this);

        findViewById(R.id.button_echo).setOnClickListener(this);

        findViewById(R.id.button_text_echo).setOnClickListener(this);

        findViewById(R.id.button_int_byte).setOnClickListener(this);

        // Checked means switch to Wi-Fi through connectWifi; unchecked means fall back to
        // Bluetooth unless a BLE link is already up.
        wifiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton switchView, boolean isChecked) {
                if(isChecked){
                    connectWifi();
                }
                else{
                    // The condition reduces to "transport is not BLE, or BLE is not connected".
                    // For example, a BLE transport that is connected skips the reconnect.
                    if(!RequestManager.getInstance().isBleTransport() ||
                            (RequestManager.getInstance().isBleTransport() && !RequestManager.getInstance().isConnected())) {
                        connectBluetooth();
                    }
                }
            }
        });

        SecurityHelper helper = new SecurityHelper();
        // Runs the helper's GCM self test once every time the activity is created.
        helper.runGcmSelfTest();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Because onResume follows onCreate, this also makes the first Bluetooth connection, and
        // it reconnects whenever the screen returns with no live link.
        if(!RequestManager.getInstance().isConnected())
            connectBluetooth();
    }
}
