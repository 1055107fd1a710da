/*
 * Builds an outgoing binary frame: the header byte with its top bit set, the length bytes, the
 * bytes the session's encrypt returns for the command and payload, and then the session's counter
 * bytes from getCc. Each encode call advances the session counter once, before encrypting and
 * before reading the counter bytes that end the frame.
 */
package app.channel;

import android.util.Log;

import app.bytes.ByteUtils;
import logging.Logger;
import protocol.FeatureSpec;
import protocol.FrameCodec;

public class CcPacketEncoder implements FrameCodec
{
    protected static final String  TAG  =  "f";

    protected UserSession  session;


    public CcPacketEncoder(UserSession session) {
        this.session = session;
    }


    @Override
    public byte[] encode(FeatureSpec feature)
    {
        // For a 1-byte command, 1 length byte and a 3-byte payload this reserves 1+1+4+6+3 = 15
        // bytes. The copies below throw if encrypt and getCc return more bytes than these slots
        // hold.
        int packetSize = feature.getCommand().length + feature.getLength().length + 4 + 6; // add CC

        if (feature.getPayload() != null)
            packetSize += feature.getPayload().length;

        byte[] data = new byte[packetSize];

        // set	MSB	of the header byte to 1
        int index = 0;
        // Only the first command byte is sent in clear, marked by the high bit; FrameReceiver
        // masks it off again with 0x7f.
        data[index++] = (byte)(feature.getCommand()[0] | 0x80);


        for (int i = 0 ; i < feature.getLength().length ; i++)
            data[index++] = feature.getLength()[i];


        // FrameReceiver rejects a frame whose counter is below its own value after incrementing,
        // so the counter is advanced once for every frame sent.
        this.session.incrementCounter();
        Log.d(TAG, "app CC sent: " + this.session.getCounter());

        byte[] cryptedValueAndTag = this.session.encrypt(feature.getCommand(), feature.getPayload());
        Logger.debug(TAG, "cryptedValueAndTag: " + ByteUtils.toHexString(cryptedValueAndTag));

        for (int i = 0 ; i < cryptedValueAndTag.length ; i++)
        {
            // copy the encrypted value and tag
            data[index++] = cryptedValueAndTag[i];
        }

        // copy the counter
        byte[] cc = this.session.getCc();
        for (int i = 0; i < cc.length; i++)
            data[index++] = cc[i];


        Logger.debug(TAG, "data: " + ByteUtils.toHexString(data));
        return data;
    }
}
