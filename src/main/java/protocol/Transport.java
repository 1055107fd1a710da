/*
 * Each link kind implements this interface, getting its parser, encoder, frame callback and status
 * listener through the setters. send declares IOException, so a failed write reaches the caller as
 * an exception.
 */
package protocol;

import android.content.Context;

import java.io.IOException;

/**
 * A link to one device: BLE, TCP or the cloud. Frames go out through the encoder and come back
 * through the parser to the callback.
 */
public interface Transport {
    void init(Context context);

    void connect(Context context, Endpoint endpoint, ConnectResult result);

    void disconnect();

    boolean isConnected();

    void send(FeatureSpec spec) throws IOException;

    void setCallback(TlvCallback callback);

    void setStatusListener(StatusListener listener);

    void setParser(FrameParser parser);

    void setEncoder(FrameCodec encoder);
}
