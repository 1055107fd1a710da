/*
 * Encodes a frame with no encryption and no counter. All command bytes come first, then the length
 * bytes, then the payload if present, and the result is returned as lowercase hex characters.
 * Unlike the encrypted encoders, the header's high bit is left as given.
 */
package app.channel;

import protocol.FeatureSpec;
import protocol.FrameCodec;
import java.util.Formatter;

// simple packet, no CC
public class PlainPacketEncoder implements FrameCodec
{
    @Override
    public byte[] encode(FeatureSpec feature)
    {
        // A 1-byte command, 1 length byte and 2-byte payload give 4 bytes, which become 8 hex
        // characters.
        int packetSize = feature.getCommand().length + feature.getLength().length;

        if (feature.getPayload() != null)
            packetSize += feature.getPayload().length;


        byte[] data = new byte[packetSize];

        int index = 0;

        for (int i = 0 ; i < feature.getCommand().length ; i++)
            data[index++] = feature.getCommand()[i];

        for (int i = 0 ; i < feature.getLength().length ; i++)
            data[index++] = feature.getLength()[i];

        if (feature.getPayload() != null)
        {
            for (int i = 0; i < feature.getPayload().length; i++)
                data[index++] = feature.getPayload()[i];
        }


        // conversion to hex chars
        Formatter formatter = new Formatter();

        for (int i = 0 ; i < packetSize ; i++)
            formatter.format("%02x", data[i]);

        return formatter.toString().getBytes();
    }
}
