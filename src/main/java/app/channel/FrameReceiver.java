package app.channel;

import app.bytes.ByteUtils;
import logging.Logger;
import protocol.FeatureSpec;
import protocol.FrameParser;
import java.util.Arrays;

/**
 * Like CcFrameBuffer, but input arrives as hex characters that are decoded into data before
 * parsing, and the buffer is cleared after every outcome.
 */
public class FrameReceiver implements FrameParser
{
    protected static final String TAG = "g";


    public static int BUFFER_SIZE = 1000;


    protected final byte[] buffer = new byte[BUFFER_SIZE];
    /**
     * Counts hex characters in buffer, not decoded bytes.
     */
    protected int length;  // buffer size

    protected byte[] data;

    protected UserSession session;
    protected boolean ccError;


    public FrameReceiver(UserSession session) {
        // Replaced on each parse by the decoded array.
        this.data = new byte[BUFFER_SIZE];
        this.clear();
        this.session = session;
    }


    @Override
    public void append(byte b) {
        // When full, the oldest character is dropped so the newest always lands in the last slot.
        if (this.length == BUFFER_SIZE)
            this.shift();
        else
            this.length++;

        this.buffer[this.length-1] = b;
        this.ccError = false;
    }


    @Override
    public FeatureSpec parse()
    {
        try
        {
            // convert encrypted packet to binary form
            this.data = ByteUtils.fromHexChars(this.buffer, this.length);

            Logger.debug(TAG, "Data received: " + ByteUtils.toHexString(this.data));

            // clear the MSB of the header byte
            byte[] header = new byte[] { (byte)(this.data[0] & 0x7f) };
            byte[] length = new byte[] { this.data[1] };


            // The length byte is unsigned: 0 to 255 payload bytes.
            int len = length[0] & 0xFF;

            if (len == 0)
            {
                // A frame with no tag and counter behind its length byte cannot be authenticated.
                this.clear();
                return null;
            }

            // The encrypted part is the payload plus 6 bytes; e.g. length 10 reads 16 bytes from
            // index 2.
            len += 2 + 4;

            byte[] receivedPayload = this.readBytes(2, len);
            if (receivedPayload == null)
            {
                // Error: the packet is incomplete
                this.clear();
                return null;
            }

            // The counter follows the encrypted part; e.g. length 10 puts it at decoded bytes 18
            // to 21.
            int fwCounter = ByteUtils.bytesToIntLE(this.readBytes((length[0] & 0xFF) + 8, 4));


            // check CC
            this.session.incrementCounter();

            // The local counter was advanced first, so the received counter must be above the last
            // accepted value.
            int appCounter = this.session.getCounter();

            if (fwCounter < appCounter)
            {
                // integrity / replay attack protection CC error
                Logger.error(TAG, "CC error!  app CC: " + appCounter + ", fw CC: " + fwCounter);
                this.ccError = true;
                // restore the value from before this frame
                this.session.setCounter(appCounter - 1);
                this.clear();
                return null;
            }

            this.ccError = false;
            // Adopted before decryption and rolled back below to the value from before this frame if
            // decryption fails.
            this.session.setCounter(fwCounter);


            byte[] payload = this.session.decrypt(header, receivedPayload);
            if (payload == null)
            {
                // decryption failed: restore previous value
                this.session.setCounter(appCounter - 1);
                this.clear();
                return null;
            }

            // CC ok
            this.clear();
            return new FeatureSpec(header, length, payload);
        }
        catch (Exception e) {
            // Any exception discards the buffered input and yields null.
            this.clear();
        }

        return null;
    }


    /**
     * Copies size decoded bytes from offset, or null when the range passes length.
     */
    protected  byte[] readBytes(int offset, int size)
    {
        int maxIndex = offset + size;  // not included

        if (maxIndex > this.length)
            return null;

        byte[] chunk = new byte[size];

        for (int i = offset, j = 0 ; i < maxIndex && j < size ; i++, j++)
            chunk[j] = this.data[i];

        return chunk;
    }

    @Override
    public void clear() {
        Arrays.fill(this.buffer, (byte)0x00);
        this.length = 0;
        this.ccError = false;
    }


    // drops the oldest byte by moving the rest one place to the left
    public void shift()
    {
        for (int i = 0 ; i < this.length-1 ; i++)
            this.buffer[i] = this.buffer[i+1];
    }
}
