/*
 * Parses a plain, unencrypted frame from the characters gathered in the inherited buffer. The
 * input is decoded from hex, then read as a header byte, a length byte and that many payload
 * bytes. Every path clears the buffer, on success, on an incomplete frame and on any exception, so
 * each parse call consumes everything appended since the last clear.
 */
package app.channel;

import app.bytes.ByteUtils;
import logging.Logger;
import protocol.FeatureSpec;

public class PlainFrameReceiver extends FrameBuffer
{
    protected byte[] data;

    @Override
    public FeatureSpec parse()
    {
        try
        {
            // convert packet to binary form
            this.data = ByteUtils.fromHexChars(this.buffer, this.length);

            Logger.debug(TAG, "Data received: " + ByteUtils.toHexString(this.data));

            // The header keeps its high bit as received, unlike FrameReceiver, which masks it.
            byte[] header = new byte[] { this.data[0] };
            byte[] length = new byte[] { this.data[1] };


            // The length byte is unsigned: 0 to 255 payload bytes.
            int len = length[0] & 0xFF;

            // A zero length yields a frame with a null payload, whereas FrameReceiver rejects a
            // zero-length frame.
            if (len == 0)
            {
                this.clear();
                return new FeatureSpec(header, length, null);
            }



            byte[] receivedPayload = this.readBytes(2, len);
            if (receivedPayload == null)
            {
                // Error: the packet is incomplete
                this.clear();
                return null;
            }

            this.clear();
            return new FeatureSpec(header, length, receivedPayload);
        }
        catch (Exception e) {
            this.clear();
        }

        return null;
    }

    @Override
    protected  byte[] readBytes(int offset, int size)
    {
        // Copies data[offset, offset+size) and returns null when the end passes this.length; for
        // example, offset 2 and size 3 need a length of at least 5.
        int maxIndex = offset + size;  // not included

        if (maxIndex > this.length)
            return null;

        byte[] chunk = new byte[size];

        for (int i = offset, j = 0 ; i < maxIndex && j < size ; i++, j++)
            chunk[j] = this.data[i];

        return chunk;
    }
}
