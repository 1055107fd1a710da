/*
 * Builds the same frame as CcPacketEncoder: the marked header byte, the length bytes, the
 * encrypted command and payload, and the counter bytes. It then returns the frame as lowercase hex
 * text, two ASCII characters per frame byte. Each call advances the session counter once, before
 * encrypting.
 */
package app.channel;

import app.bytes.ByteUtils;
import logging.Logger;
import protocol.FeatureSpec;
import protocol.FrameCodec;
import java.util.Formatter;

// send packet as hex chars
public class HexPacketEncoder implements FrameCodec
{
    protected static final String  TAG  =  "h";

    protected UserSession  session;


    public HexPacketEncoder(UserSession session) {
        this.session = session;
    }


    @Override
    public byte[] encode(FeatureSpec feature)
    {
        // Same sizing as the binary encoder: 1-byte command, 1 length byte and 3-byte payload give
        // 1+1+4+6+3 = 15 bytes, which become 30 hex characters.
        int packetSize = feature.getCommand().length + feature.getLength().length + 4 + 6; // add CC

        if (feature.getPayload() != null)
            packetSize += feature.getPayload().length;

        byte[] data = new byte[packetSize];


        // set	MSB	of the header byte to 1
        int index = 0;
        data[index++] = (byte)(feature.getCommand()[0] | 0x80);

        for (int i = 0 ; i < feature.getLength().length ; i++)
            data[index++] = feature.getLength()[i];



        // The increment comes before encrypt and getCc, so both run after this frame's step.
        this.session.incrementCounter();

        byte[] cryptedValueAndTag = session.encrypt(feature.getCommand(), feature.getPayload());
        Logger.debug(TAG, "cryptedValueAndTag: " + ByteUtils.toHexString(cryptedValueAndTag));
        for (int i = 0 ; i < cryptedValueAndTag.length ; i++)
        {
            // copy the encrypted value and tag
            data[index++] = cryptedValueAndTag[i];
        }


        // copy the counter
        byte[] counter = this.session.getCc();

        for (int i = 0; i < counter.length ; i++)
            data[index++] = counter[i];


        Logger.debug(TAG, "data: " + ByteUtils.toHexString(data));

        // conversion to hex chars
        Formatter formatter = new Formatter();

        // For the x conversion, Formatter treats a negative byte as unsigned, so (byte)0x80 prints
        // as "80" and every byte gives exactly two digits.
        for (int i = 0 ; i < packetSize ; i++)
            formatter.format("%02x", data[i]);

        // Hex digits are ASCII, so the default charset turns each character into one byte.
        return formatter.toString().getBytes();
    }
}
