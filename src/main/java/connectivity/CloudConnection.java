/*
 * Answers protocol commands through a cloud API instead of a direct link, while acting as a
 * Transport like the others. send picks a MachineApiClient request by the command byte. Each
 * string reply is turned into bytes and parsed with the FrameParser, and the frame goes to the
 * TlvCallback. Machine state and feature updates first get a status response and then the frame
 * after a short delay, and failed requests get an error status. connect only checks that a network
 * is available, and disconnect notifies the status listener once.
 */
package connectivity;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;

import app.bytes.ConnectionUtils;
import app.bytes.DeviceManager;
import com.obtalor.olimpia.service.DeviceRepository;
import com.obtalor.olimpia.service.MachineApiClient;
import logging.Logger;
import model.Feature;
import model.MachineSlot;
import protocol.ConnectResult;
import protocol.Endpoint;
import protocol.FeatureSpec;
import protocol.FrameParser;
import protocol.FrameCodec;
import protocol.PairingResponse;
import protocol.StatusListener;
import protocol.TlvCallback;
import protocol.Transport;
import api.ResponseCallback;

public class CloudConnection implements Transport {
    private static final String TAG = "a";

    /**
     * Shared by every instance and used once per instance, in the constructor, to find the machine
     * for the slot.
     */
    private static DeviceRepository repository = DeviceRepository.getInstance();

    private MachineApiClient apiClient;

    /**
     * Looked up from the repository in the constructor and passed to every request.
     */
    private MachineSlot machineSlot;

    private Context context;

    private int slot;

    private StatusListener statusListener;

    private TlvCallback callback;

    private FrameParser parser;

    /**
     * Reflects only the last connect or disconnect; requests are sent whatever its value.
     */
    private boolean connected;

    public CloudConnection(FrameParser parser, int slot) {
        apiClient = MachineApiClient.getInstance();
        this.parser = parser;
        this.slot = slot;
        machineSlot = repository.findUser(slot);
    }

    private void replyAndSend(final FeatureSpec specOut, byte[] dataIn) {
        // The reply must parse to a frame; if it doesn't, neither the status nor the frame is
        // sent.
        final FeatureSpec spec = parseTlv(dataIn);
        if (spec != null) {
            try {
                // A success status for the command: its last byte is 0x00, where sendError uses
                // 0x01.
                PairingResponse response = new PairingResponse(new byte[]{0x00}, new byte[]{0x02},
                        new byte[]{specOut.getCommand()[0], 0x00});
                callback.onReceived(response);
                // Bound to the thread running the API callback, which must have a Looper; the
                // parsed frame follows the status after 500 ms.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        callback.onReceived(spec);
                    }
                }, 500);
            } catch (Exception e) {
            }
        }
    }

    private void sendStatus(FeatureSpec specOut) {
        try {
            // The status is built from the command byte alone; if fromCode rejects it, nothing is
            // delivered.
            PairingResponse response = PairingResponse.fromCode(specOut.getCommand()[0]);
            callback.onReceived(response);
        } catch (PairingResponse.StatusException e) {
        }
    }

    /**
     * Reports an error status for the command on the main thread, so that a request the cloud did
     * not carry (an HTTP error, or a command with no cloud property) fails instead of timing out.
     */
    private void sendError(final FeatureSpec specOut) {
        // Posted to the main looper, so it works from any thread the API client calls back on.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                try {
                    callback.onReceived(new PairingResponse(new byte[]{0x00}, new byte[]{0x02},
                            new byte[]{specOut.getCommand()[0], 0x01}));
                } catch (PairingResponse.StatusException e) {
                }
            }
        });
    }

    private FeatureSpec parseTlv(byte[] data) {
        Logger.log(TAG, "Data received - hex: " + Arrays.toString(data));
        // Only one parse is made, so at most one frame comes from each reply.
        for (int i = 0; i < data.length; i++)
            parser.append(data[i]);
        FeatureSpec spec = parser.parse();
        if (spec != null) {
            Logger.log(TAG, "TLV received: " + spec.toString());
        }
        // Cleared after every parse, whether it matched or not. Nothing clears the parser before
        // appending, so this step is what keeps one reply from running into the next.
        parser.clear();
        return spec;
    }

    /**
     * The requests below all parse their string reply as bytes and forward a frame only when one
     * is found. Errors become an error status.
     */
    private void requestMaxFeature(FeatureSpec specOut) {
        apiClient.getMaxFeature(machineSlot, slot, new ResponseCallback<String>() {
            @Override
            public void onSuccess(String data) {
                // String.getBytes uses the platform default charset to turn the reply text into
                // bytes.
                FeatureSpec spec = parseTlv(data.getBytes());
                if (spec != null)
                    callback.onReceived(spec);
            }

            @Override
            public void onError(String error, Integer code) {
                sendError(specOut);
            }
        });
    }

    private void requestMinFeature(FeatureSpec specOut) {
        // The command's first payload byte is sent as the value; an empty payload throws here
        // before any request is made.
        byte value = specOut.getPayload()[0];
        apiClient.getMinFeature(machineSlot, slot, value, new ResponseCallback<String>() {
            @Override
            public void onSuccess(String data) {
                FeatureSpec spec = parseTlv(data.getBytes());
                if (spec != null)
                    callback.onReceived(spec);
            }

            @Override
            public void onError(String error, Integer code) {
                sendError(specOut);
            }
        });
    }

    private void requestRoomTemperature(FeatureSpec specOut) {
        apiClient.getRoomTemperature(machineSlot, slot, new ResponseCallback<String>() {
            @Override
            public void onSuccess(String data) {
                FeatureSpec spec = parseTlv(data.getBytes());
                if (spec != null)
                    callback.onReceived(spec);
            }

            @Override
            public void onError(String error, Integer code) {
                sendError(specOut);
            }
        });
    }

    private void requestScheduler(FeatureSpec specOut) {
        apiClient.getScheduler(machineSlot, slot, new ResponseCallback<String>() {
            @Override
            public void onSuccess(String data) {
                FeatureSpec spec = parseTlv(data.getBytes());
                if (spec != null)
                    callback.onReceived(spec);
            }

            @Override
            public void onError(String error, Integer code) {
                sendError(specOut);
            }
        });
    }

    private void requestMachineState(final FeatureSpec specOut) {
        apiClient.getMachineState(machineSlot, slot, new ResponseCallback<String>() {
            @Override
            public void onSuccess(String data) {
                replyAndSend(specOut, data.getBytes());
            }

            @Override
            public void onError(String error, Integer code) {
                sendError(specOut);
            }
        });
    }

    private void sendFeature(final FeatureSpec specOut) {
        apiClient.setFeature(machineSlot, slot, specOut, new ResponseCallback<Feature>() {
            @Override
            public void onSuccess(Feature feature) {
                // The frame comes from the Feature's TLV response text; if none parses, neither a
                // status nor a frame is delivered.
                final FeatureSpec specIn = parseTlv(feature.getTlvResponse().getBytes());
                if (specIn != null) {
                    // Status first, then the frame 300 ms later through a Handler bound to this
                    // callback's thread.
                    sendStatus(specOut);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            callback.onReceived(specIn);
                        }
                    }, 300);
                }
            }

            @Override
            public void onError(String error, Integer code) {
                sendError(specOut);
            }
        });
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void connect(Context context, Endpoint endpoint, ConnectResult result) {
        // The endpoint is not used. Success depends only on network availability, and it sets the
        // connected flag.
        if (ConnectionUtils.isNetworkAvailable(context)) {
            connected = true;
            result.onSuccess();
        } else {
            result.onFailure();
        }
    }

    @Override
    public void setStatusListener(StatusListener listener) {
        this.statusListener = listener;
    }

    @Override
    public void init(Context context) {

        // ConnectivityMonitor registers its receiver only once; this class sets no listener on it.
        this.context = context.getApplicationContext();

        ConnectivityMonitor.getInstance().register(context);
    }

    /**
     * Left empty: cloud requests hand FeatureSpecs to the API client, never encoded frames.
     */
    @Override
    public void setEncoder(FrameCodec encoder) {
    }

    @Override
    public void setParser(FrameParser parser) {
        this.parser = parser;
    }

    @Override
    public void disconnect() {
        connected = false;
        // The listener is told about the loss with the cloud connection type and then dropped, so
        // it hears at most one disconnect per setStatusListener.
        if (statusListener != null) {
            statusListener.onStatus(DeviceManager.ConnectionType.CLOUD);
            statusListener = null;
        }
    }

    @Override
    public void setCallback(TlvCallback callback) {
        this.callback = callback;
    }

    @Override
    public void send(final FeatureSpec specOut) {
        // Only the first command byte chooses the request.
        byte command = specOut.getCommand()[0];
        // Each command byte maps to its own cloud request; anything else is sent as a feature update
        switch (command) {
            case 0x17:
                requestRoomTemperature(specOut);
                break;
            case 0x19:
                requestMinFeature(specOut);
                break;
            case 0x20:
                requestMaxFeature(specOut);
                break;
            case 0x28:
                // This command makes no cloud call; the status built from its code is answered at
                // once.
                sendStatus(specOut);
                break;
            case 0x31:
                // Machine state is the one read that is answered with a status before its frame,
                // as a feature update is.
                requestMachineState(specOut);
                break;
            case 0x58:
                requestScheduler(specOut);
                break;
            default:
                sendFeature(specOut);
                break;

        }

    }
}
