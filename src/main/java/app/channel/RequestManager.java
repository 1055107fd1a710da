/*
 * Queues protocol requests and sends them one at a time over whichever transport (BLE, socket or
 * cloud) was set up last, matching each reply to the in-flight request by its request id. A worker
 * thread, started on a successful connect, takes the head of requestQueue only while nothing
 * tracked is in flight. It sends the request, splitting it into fragments when needed, and arms a
 * timeout. Replies come through the transport callback into onPacketReceived, which sends further
 * outgoing fragments, reassembles incoming TLV fragments, resynchronises the session counter on
 * WrongCC replies and delivers success or failure through mainHandler. The lock object serialises
 * the worker, the timeout task and reply handling, while the copy-on-write request lists can be
 * touched from other threads.
 */
package app.channel;

import android.content.Context;
import android.os.Handler;

import app.bluetooth.BleConnection;
import app.bytes.ByteUtils;
import app.bytes.DeviceManager;
import app.messages.SocketTransport;
import climate.StateSnapshot;
import connectivity.CloudConnection;
import failures.ErrorFailure;
import failures.Failure;
import failures.ResponseFailure;
import failures.SendFailure;
import failures.UnknownFailure;
import logging.Logger;
import R.IntPayloadCommand;
import protocol.ConnectResult;
import protocol.Endpoint;
import protocol.FeatureSpec;
import protocol.FrameCodec;
import protocol.FrameParser;
import protocol.PairingRequest;
import protocol.PairingResponse;
import protocol.StatusListener;
import protocol.TlvCallback;
import protocol.TlvMessage;
import protocol.Transport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Schedules and executes queued requests over the active transport with support for fragmentation.
 * The class maintains a queue of pending requests and sends them sequentially.
 */
public class RequestManager {

    protected static final String TAG = "a";

    protected static RequestManager instance = null;
    protected UserSession userData;
    /**
     * The packet most recently sent, either by sendRequest or as a follow-on fragment. When it is
     * non-null, onPacketReceived treats a reply as the acknowledgement that lets the next outgoing
     * fragment go.
     */
    protected FeatureSpec lastPacket;
    /**
     * Outgoing fragments of the current request still waiting, in order. The first fragment is
     * removed and sent at once.
     */
    protected List pendingFragments;
    /**
     * Incoming TlvMessage parts of one reply, collected until the part with the last index
     * arrives. Every part must share the first part's request id.
     */
    protected List receivedFragments;
    protected FailureListener failureListener;
    protected EventListener eventListener;
    /**
     * Requests waiting to be sent. Index 0 goes next.
     */
    protected List requestQueue;
    /**
     * Tracked requests that were sent and await a reply. The worker only adds here while the list
     * is empty, so it holds at most one request.
     */
    protected List inFlightRequests;
    /**
     * Largest length value sent unsplit: 18 for plain BLE or socket framing, 8 when encrypted,
     * 1000 for cloud. Two bytes of each fragment's payload go to the fragment count and index.
     */
    protected int maxPacketSize = 18;
    protected Transport transport;
    /**
     * Codecs chosen by setEncryptionEnabled. The init methods build their own codecs and hand them
     * straight to the transport.
     */
    protected FrameParser packetDecoder;
    protected FrameCodec packetEncoder;
    /**
     * Built with the no-argument constructor, so both handlers post to the looper of the thread
     * that first creates the manager.
     */
    protected Handler mainHandler = new Handler();
    protected Handler timeoutHandler = new Handler();

    /**
     * Guards the worker's dequeue-and-send step, timeoutTask and onPacketReceived so they never
     * interleave.
     */
    protected final Object lock = new Object();

    /**
     * Retrieve the singleton instance and ensure the manager is ready for use.
     */
    public static RequestManager getInstance() {
        // Created lazily with the BLE transport as the default. Other transports replace it
        // through their init methods.
        if (instance == null) {
            instance = new RequestManager();
            instance.initBleTransport();
        }
        return instance;
    }

    protected RequestManager() {

        userData = new UserSession();

        // The worker, the transports' threads and the callers all use these lists.
        requestQueue = new CopyOnWriteArrayList();
        inFlightRequests = new CopyOnWriteArrayList();
        pendingFragments = new ArrayList();
        receivedFragments = new ArrayList();

    }

    /**
     * Prepare the BLE transport.
     */
    public void initBleTransport() {
        // The plain BLE codecs stay in use until setEncryptionEnabled(true) swaps them.
        transport = new BleConnection(new FrameBuffer(), new PacketEncoder(), ServiceUuids.serviceUuid, ServiceUuids.writeUuid, ServiceUuids.notifyUuid);
        transport.setCallback(new TlvCallback() {
            @Override
            public void onReceived(FeatureSpec packet) {
                onPacketReceived(packet);
            }

            @Override
            public void onCcError() {
                // A counter error puts the in-flight request back at the front, followed by a
                // counter-setting command; see retryPending.
                retryPending();
            }
        });
        transport.setStatusListener(new StatusListener() {
            @Override
            public void onStatus(DeviceManager.ConnectionType type) {
                // Any status report from the transport drops every pending request through
                // notifyFailure.
                notifyFailure(type);
            }
        });
        // encrypted keeps the last choice made by setEncryptionEnabled. Before the first call it
        // is false, which gives 18.
        setMaxPacketSize(encrypted ? 8 : 18);
    }

    /**
     * Configure the socket transport with plain framing.
     */
    public void initSocketTransport() {
        transport = new SocketTransport(new PlainFrameReceiver(), new PlainPacketEncoder());
        transport.setCallback(new TlvCallback() {
            @Override
            public void onReceived(FeatureSpec packet) {
                onPacketReceived(packet);
            }

            @Override
            public void onCcError() {
                retryPending();
            }
        });
        transport.setStatusListener(new StatusListener() {
            @Override
            public void onStatus(DeviceManager.ConnectionType type) {
                notifyFailure(type);
            }
        });
        setMaxPacketSize(encrypted ? 8 : 18);
    }


    /**
     * Prepare the cloud transport for a specific device identifier.
     */
    public void initCloudTransport(int deviceId) {
        transport = new CloudConnection(new PlainFrameReceiver(), deviceId);
        transport.setCallback(new TlvCallback() {
            @Override
            public void onReceived(FeatureSpec packet) {
                onPacketReceived(packet);
            }

            // A CC error from the cloud does not re-queue the in-flight request, unlike the
            // other transports.
            @Override
            public void onCcError() {

            }
        });
        transport.setStatusListener(new StatusListener() {
            @Override
            public void onStatus(DeviceManager.ConnectionType type) {
                notifyFailure(type);
            }
        });
        // Splitting then happens only for length values above 1000 or for encrypted requests.
        setMaxPacketSize(1000);
    }

    private boolean encrypted;

    /**
     * Toggle encryption support. When enabling, a valid session must exist.
     */
    public boolean setEncryptionEnabled(boolean enabled) {
        encrypted = enabled;
        if (enabled) {
            // Without a session that holds ds and modelKey, the codecs are left as they are and
            // false is returned.
            if (!userData.isReady())
                return false;
            // Deriving the key also sets the session counter back to 0.
            userData.deriveKey();
            if (transport instanceof BleConnection) {
                packetDecoder = new CcFrameBuffer(userData);
                packetEncoder = new CcPacketEncoder(userData);
                // Eight bytes per packet leave six data bytes per fragment after the count and
                // index bytes.
                setMaxPacketSize(8);
            } else if (transport instanceof SocketTransport) {
                packetDecoder = new FrameReceiver(userData);
                packetEncoder = new HexPacketEncoder(userData);
                setMaxPacketSize(8);
            }
        } else {
            if (transport instanceof BleConnection) {
                packetDecoder = new FrameBuffer();
                packetEncoder = new PacketEncoder();
                setMaxPacketSize(18);
            } else if (transport instanceof SocketTransport) {
                packetDecoder = new PlainFrameReceiver();
                packetEncoder = new PlainPacketEncoder();
                setMaxPacketSize(18);
            }
        }

        transport.setParser(packetDecoder);
        transport.setEncoder(packetEncoder);
        return true;
    }

    public UserSession getUserData() {
        return userData;
    }

    /**
     * Send the request immediately or break it into fragments when required.
     */
    private boolean sendRequest(PairingRequest request) {

        FeatureSpec toSend = request.getFeatureSpec();

        // The frame's length field, read little-endian, decides whether splitting is needed.
        // Encrypted requests are always wrapped as fragments, even when there is only one.
        int packetSize = ByteUtils.bytesToIntLE(toSend.getLength());
        if (packetSize > maxPacketSize || request.isEncrypted()) {
            // Each fragment payload starts with two header bytes (fragment count, fragment index),
            // leaving maxPacketSize - 2 data bytes.
            int bytes = maxPacketSize - 2;
            int total = (int) Math.ceil((float) (toSend.getPayload().length) / bytes);
            // An empty payload still yields one fragment, carrying only the two header bytes.
            if (total == 0)
                total = 1;
            FeatureSpec tmpPacket;
            int length = bytes;
            int offset = 0;
            // An encrypted request that fits in one packet becomes a single fragment holding its
            // whole payload. For example, with maxPacketSize 8 and a 4-byte payload, length is 4
            // and the fragment is [1, 0, d0..d3].
            if (request.isEncrypted() && (packetSize + 2) <= maxPacketSize)
                length = toSend.getPayload().length;
            // A resent request starts over, so parts left from its earlier sending are dropped.
            pendingFragments.clear();

            // length holds the end offset of the next slice, and the last slice gets only the
            // remainder. With maxPacketSize 18 and a 40-byte payload, bytes is 16 and total is 3.
            // The slices are 0-16, 16-32 and 32-40, giving fragment payloads of 18, 18 and 10
            // bytes, each headed by [3, index].
            for (int a = 0; a < total; a++) {
                int lastStart = offset;
                offset = length;

                byte[] pay = new byte[2 + offset - lastStart];
                pay[0] = (byte) total;
                pay[1] = (byte) a;

                System.arraycopy(toSend.getPayload(), lastStart, pay, 2, offset - lastStart);

                // Each fragment keeps the original command and gets a one-byte length equal to its
                // own payload size.
                tmpPacket = new FeatureSpec(toSend.getCommand(), new byte[]{(byte) pay.length}, pay);
                pendingFragments.add(tmpPacket);

                // the last fragment only carries the remaining bytes
                length = (a == (total - 2) ? toSend.getPayload().length - ((total - 1) * bytes) : bytes) + offset;
            }

            // Only the first fragment is sent now. The rest wait in pendingFragments until
            // onPacketReceived sees the reply to the one before.
            tmpPacket = (FeatureSpec) pendingFragments.remove(0);
            toSend = tmpPacket;
        }

        // A send that throws returns false, which the worker turns into a SendFailure. lastPacket
        // is set only after a send succeeds.
        try {
            transport.send(toSend);
            lastPacket = toSend;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Every call posts the same timeoutTask, so one cancelTimeout call removes all pending posts
     * of it.
     */
    protected void scheduleTimeout(long timeout) {
        timeoutHandler.postDelayed(timeoutTask, timeout);
    }

    /**
     * False keeps the worker looping, and stopWorker sets it to true.
     */
    protected AtomicBoolean stopped = new AtomicBoolean();

    /**
     * Each call runs a new thread. A successful connect starts one, and stopWorker ends it after
     * its current pass.
     */
    protected void startWorker() {

        Runnable r = new Runnable() {
            @Override
            public void run() {
                stopped.set(false);
                while (!stopped.get()) {

                    // Polls every 10 ms while nothing is queued, until the worker is stopped.
                    while (requestQueue.isEmpty() && !stopped.get()) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // The head is taken only when no tracked request is in flight, so tracked
                    // requests go out strictly one at a time.
                    synchronized (lock) {
                        if (!requestQueue.isEmpty() && inFlightRequests.isEmpty()) {
                            PairingRequest current = null;
                            try {
                                // remove(0) throws if clearRequests emptied the queue after the
                                // check. That pass then sends nothing.
                                current = (PairingRequest) requestQueue.remove(0);
                            } catch (Exception ex) {
                                current = null;
                            }
                            if (current != null) {
                                // Untracked requests never enter inFlightRequests. They do not
                                // hold back the queue, and no reply is ever matched to them.
                                if (current.isTracked())
                                    inFlightRequests.add(current);

                                Logger.log(TAG, "executing request " + current.getClass().getSimpleName());
                                Logger.log(TAG, requestQueue.size() + " requests in queue");

                                // The timeout is armed only after a successful send.
                                if (sendRequest(current))
                                    scheduleTimeout(current.getTimeoutMs());
                                else {
                                    // A failed send takes the request out of flight and reports
                                    // SendFailure through mainHandler.
                                    cancelTimeout();
                                    inFlightRequests.remove(current);
                                    finishRequest(current, null, new SendFailure());
                                }
                            }
                        }
                    }
                }
            }
        };

        Thread t = new Thread(r);
        t.start();
    }

    /**
     * On expiry, the oldest in-flight request goes back to the front of the queue until
     * getRetryCount reaches getMaxRetries; after that, onTimeout is called. With getMaxRetries 2,
     * the request is sent three times in all. If the list is empty, remove(0) throws and the
     * exception is swallowed, so a late timeout does nothing.
     */
    protected Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            synchronized (lock) {
                try {
                    PairingRequest current = (PairingRequest) inFlightRequests.remove(0);
                    if (current.getRetryCount() < current.getMaxRetries()) {
                        Logger.log(TAG, "request " + current.getClass().getSimpleName() + " timeout, " + (current.getMaxRetries() - current.getRetryCount()) + " retries left");
                        current.setRetryCount(current.getRetryCount() + 1);
                        requestQueue.add(0, current);
                    } else {
                        Logger.log(TAG, "request " + current.getClass().getSimpleName() + " timeout, no retries left");
                        current.getCallback().onTimeout(current);
                    }
                } catch (Exception ex) {

                }
            }
        }
    };


    protected void cancelTimeout() {
        try {
            timeoutHandler.removeCallbacks(timeoutTask);
        } catch (Exception ex) {

        }
    }

    /**
     * Only sets the flag. The worker sees it between passes or during the 10 ms idle poll, so a
     * send already under way completes.
     */
    public void stopWorker() {
        stopped.set(true);
    }

    /**
     * Add a request to the queue for later transmission.
     */
    public void enqueue(PairingRequest request) {
        Logger.log(TAG, "adding request " + request.getClass().getSimpleName());
        requestQueue.add(request);
    }

    /**
     * Add a request to the queue for later transmission to the front.
     */
    public void enqueueFirst(PairingRequest request) {
        Logger.log(TAG, "adding request " + request.getClass().getSimpleName());
        requestQueue.add(0, request);
    }

    /**
     * Rejects the request when any queued request has the same command bytes; requests already in
     * flight are not checked. Returns true when the request was added.
     */
    public boolean enqueueUnique(PairingRequest request) {
        Logger.log(TAG, "adding request " + request.getClass().getSimpleName());

        for (PairingRequest r : (List<PairingRequest>) requestQueue) {
            if (Arrays.equals(r.getFeatureSpec().getCommand(), request.getFeatureSpec().getCommand())) {
                Logger.log(TAG, "request already in queue " + request.getClass().getSimpleName());
                return false;
            }
        }

        requestQueue.add(request);
        return true;
    }

    /**
     * Clear both queued and in-flight requests.
     */
    public void clearRequests() {
        // Dropped requests get no callback.
        Logger.log(TAG, "clearing requests");
        requestQueue.clear();
        inFlightRequests.clear();
    }


    /**
     * Listener for connection completion events.
     */
    public interface ConnectCallback {
        void onConnectFailed();

        void onConnected();
    }

    /**
     * Connect to the provided device and start processing requests.
     */
    public void connect(final Context context, final Endpoint device, final ConnectCallback callback) {
        // Parts of a reply that a dropped link cut short would be joined to the new link's reply.
        receivedFragments.clear();
        transport.init(context);
        transport.connect(context, device, new ConnectResult() {
            @Override
            public void onFailure() {
                callback.onConnectFailed();
            }

            @Override
            public void onSuccess() {
                // The worker runs only after a successful connection, so requests enqueued earlier
                // wait until then.
                startWorker();
                // onConnected is delivered on a new thread.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onConnected();
                    }
                });
                t.start();
            }
        });

    }


    /**
     * Disconnect the transport and stop the worker.
     */
    public void disconnect() {
        if (transport != null)
            transport.disconnect();
        // Queued requests are not cleared here.
        stopWorker();
    }

    /**
     * Scans only in-flight requests and compares whole command arrays. The first match wins, and
     * null means the reply belongs to no tracked request.
     */
    protected PairingRequest findPendingRequest(byte[] command) {
        for (Iterator i = inFlightRequests.iterator(); i.hasNext(); ) {
            PairingRequest next = (PairingRequest) i.next();
            if (Arrays.equals(next.getFeatureSpec().getCommand(), command))
                return next;
        }
        return null;
    }

    /**
     * Handles a packet received from the transport.
     */
    protected void onPacketReceived(FeatureSpec featureSpec) {

        // A frame first goes through PairingResponse.parse. If that throws StatusException, the
        // frame is treated as a TLV part, and if that also fails with TlvException, as an
        // unsolicited event. Only a complete response reaches the code after the outer try, which
        // cancels the timeout and settles the matching in-flight request.
        synchronized (lock) {
            PairingResponse response = null;
            try {
                response = PairingResponse.parse(featureSpec);

                // WrongCC carries the device's counter. The session counter is moved past it, and
                // the matching in-flight request is split and sent again from scratch.
                if (PairingResponse.ResponseStatus.WrongCC.equals(response.getStatus())) {
                    int counter = ByteUtils.bytesToIntLE(response.getData());
                    if (!advanceCounter(counter))
                        return;
                    PairingRequest current = findPendingRequest(response.getRequestId());
                    if (current == null)
                        return;
                    sendRequest(current);
                    return;
                }

                // an acknowledged fragment: send the next one of the same request, if any
                if (lastPacket != null) {
                    lastPacket = null;
                    // When no fragment is left, the reply falls through as the final response to
                    // the request.
                    if (!pendingFragments.isEmpty()) {
                        try {
                            lastPacket = (FeatureSpec) pendingFragments.remove(0);
                            transport.send(lastPacket);
                        } catch (Exception ex) {

                        }
                        // The request stays in flight, and its timeout keeps running, while the
                        // later fragments go out.
                        return;
                    }
                }
            } catch (PairingResponse.StatusException e) {
                try {
                    // Fragmented replies arrive as TlvMessage parts, and each accepted part is
                    // acknowledged before the next one is expected.
                    TlvMessage tlvMessage = TlvMessage.parse(featureSpec);

                    if (PairingResponse.ResponseStatus.WrongCC.equals(tlvMessage.getStatus())) {
                        int counter = ByteUtils.bytesToIntLE(tlvMessage.getData());
                        if (!advanceCounter(counter))
                            return;
                        PairingRequest current = findPendingRequest(tlvMessage.getRequestId());
                        if (current == null)
                            return;
                        sendRequest(current);
                        return;

                    } else if (!receivedFragments.isEmpty() && ((TlvMessage) receivedFragments.get(0)).getRequestId()[0] != tlvMessage.getRequestId()[0]) {
                        // A part from another request, arriving while parts are still being
                        // collected, fails the earlier request with ErrorFailure. The new part is
                        // dropped instead of starting a new collection.
                        PairingRequest current = findPendingRequest(((TlvMessage) receivedFragments.get(0)).getRequestId());
                        receivedFragments.clear();
                        if (current != null) {
                            finishRequest(current, null, new ErrorFailure());
                        }
                        return;
                    }

                    receivedFragments.add(tlvMessage);
                    try {
                        // The ack echoes the first command byte of the part just received. If
                        // sending the ack throws, the part stays collected but nothing more is
                        // done with it.
                        transport.send(PairingResponse.ack(featureSpec.getCommand()[0]));
                    } catch (Exception exx) {
                        return;
                    }

                    // Reassembly starts when the part with index count - 1 arrives. The rebuilt
                    // payload is the request id, the sequence byte, then every part's data in
                    // arrival order; parts of 5 and 3 data bytes give 2 + 5 + 3 = 10 bytes.
                    if (tlvMessage.getFragmentIndex() == tlvMessage.getFragmentCount() - 1) {
                        int packetLength = 2;
                        Iterator i = receivedFragments.iterator();
                        while (i.hasNext()) {
                            packetLength += ((TlvMessage) i.next()).getData().length;
                        }

                        byte[] payload = new byte[packetLength];
                        payload[0] = tlvMessage.getRequestId()[0];
                        payload[1] = tlvMessage.getSequence()[0];
                        int idx = 2;
                        i = receivedFragments.iterator();
                        while (i.hasNext()) {
                            TlvMessage current = (TlvMessage) i.next();
                            for (int a = 0; a < current.getData().length; a++) {
                                payload[a + idx] = current.getData()[a];
                            }
                            idx += current.getData().length;
                        }

                        receivedFragments.clear();

                        try {
                            // The rebuilt frame uses command 0 and a one-byte length, so it is
                            // parsed like a single reply that was never split.
                            response = PairingResponse.parse(new FeatureSpec(new byte[]{0}, new byte[]{(byte) payload.length}, payload));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else if (tlvMessage.getStatus().equals(PairingResponse.ResponseStatus.Error)) {
                        // An Error part arriving before the last index ends collection at once. It
                        // is turned into a two-byte response holding the request id and the byte
                        // 1.
                        receivedFragments.clear();
                        try {
                            response = PairingResponse.parse(new FeatureSpec(new byte[]{0}, new byte[]{2}, new byte[]{tlvMessage.getRequestId()[0], 1}));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        // Any other part that is not the last only waits for the next one, and the
                        // timeout is left running.
                        return;
                    }

                } catch (TlvMessage.TlvException ex) {
                    // A frame that is neither a response nor a TLV part is an event. Only the
                    // command byte StateSnapshot.BASE_TEMP, compared unsigned, becomes a
                    // StateSnapshot, and only when an event listener is set. Events never touch
                    // pending requests.
                    Logger.log(TAG, "received generic tlv");
                    if (eventListener != null) {
                        if ((featureSpec.getCommand()[0] & 0xFF) == StateSnapshot.BASE_TEMP) {
                            StateSnapshot event = StateSnapshot.fromSource(featureSpec);
                            Logger.log(TAG, "received climaEvent: " + event.toString());
                            eventListener.onEvent(event);
                        }
                    }
                    return;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Logger.log(TAG, "tlv parse error");
                    return;
                }

                // A reassembled frame that failed to parse ends here, without settling the
                // request.
                if (response == null)
                    return;
            }

            // The timeout is cancelled before the request is matched, so a reply for no tracked
            // request cancels it too.
            cancelTimeout();

            PairingRequest current = findPendingRequest(response.getRequestId());
            if (current == null) {
                return;
            }

            // On Success, the request parses its own result. Error and any other status go to the
            // error callback, with the response attached.
            switch (response.getStatus()) {
                case Success: {
                    deliverSuccess(current, response);
                    break;
                }

                case Error: {
                    finishRequest(current, response, new ErrorFailure());
                    break;
                }

                default: {
                    finishRequest(current, response, new UnknownFailure());
                }
            }

            // The request is removed whatever its status, so the worker may send the next one.
            inFlightRequests.remove(current);
        }
    }

    /**
     * Move the session counter forward to follow the value reported by the device.
     * The counter never goes back, so a nonce is not used twice under the same key.
     */
    private boolean advanceCounter(int counter) {
        // Widening to long keeps counter + 1 from wrapping. With the session counter at 5, a
        // reported 7 sets it to 8, while a reported 3 (next is 4) is rejected. Integer.MAX_VALUE
        // is rejected because next exceeds the int range. A rejected reply is ignored.
        long next = (long) counter + 1;
        if (next < userData.getCounter() || next > Integer.MAX_VALUE)
            return false;
        userData.setCounter((int) next);
        return true;
    }

    /**
     * Reports the failure on mainHandler; a request without a callback finishes silently. response
     * may be null, as for SendFailure or a mismatched fragment id.
     */
    protected void finishRequest(PairingRequest current, PairingResponse response, Failure failure) {
        if (current != null && current.getCallback() != null) {
            final PairingRequest finalCurrent = current;
            final PairingResponse finalResponse = response;
            final Failure finalFailure = failure;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    finalCurrent.getCallback().onError(finalCurrent, finalResponse, finalFailure);
                }
            });
        }
    }

    /**
     * parseResponse runs on the calling thread, inside the lock. A ResponseFailure it throws goes
     * to the error callback instead. Without a success callback, the parsed result is discarded.
     */
    protected void deliverSuccess(PairingRequest current, PairingResponse response) {
        try {
            final Object result = current.parseResponse(response);
            final PairingRequest request = current;
            if (current.getSuccessCallback() != null) {

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        request.getSuccessCallback().onResponse(result);
                    }
                });
            }
        } catch (ResponseFailure failure) {
            finishRequest(current, response, failure);
        }
    }

    /**
     * Runs on a counter (CC) error. Both requests go to the front, so the interrupted request
     * comes first, then the counter command with counter + 1. With nothing in flight, only the
     * counter command is queued.
     */
    protected void retryPending() {
        enqueueFirst(new IntPayloadCommand(userData.getCounter() + 1));
        try {
            // The re-queued request is the same object, so it keeps the retry count it already
            // had.
            enqueueFirst((PairingRequest) inFlightRequests.remove(0));
        } catch (Exception ex) {

        }
    }

    /**
     * Register a listener for failure notifications.
     */
    public void setFailureListener(FailureListener failureListener) {
        this.failureListener = failureListener;
    }

    /**
     * Set the maximum number of bytes allowed per packet.
     */
    public void setMaxPacketSize(int maxPacketSize) {
        this.maxPacketSize = maxPacketSize;
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }


    public interface FailureListener {
        void onFailure(DeviceManager.ConnectionType type);
    }

    public interface EventListener {
        void onEvent(StateSnapshot event);
    }


    /**
     * Every status report, whatever its type, clears both lists before the listener hears of it.
     */
    protected void notifyFailure(DeviceManager.ConnectionType type) {
        this.clearRequests();
        if (failureListener != null) {
            failureListener.onFailure(type);
        }
    }


    public boolean isConnected() {
        return transport != null && transport.isConnected();
    }

    public boolean isBleTransport() {
        return transport instanceof BleConnection;
    }

    public boolean isCloudTransport() {
        return transport instanceof CloudConnection;
    }

    public boolean isSocketTransport() {
        return transport instanceof SocketTransport;
    }
}
