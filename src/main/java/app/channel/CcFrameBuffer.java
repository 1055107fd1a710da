/*
 * Collects bytes through append and, on parse, checks that a whole frame is present, compares its
 * counter with the session's, then has the session decrypt it. The session counter is shared
 * state: an accepted frame sets it to the received value, and a counter or decryption failure puts
 * back the value it had before. Incomplete and rejected frames both give null, and isCcError marks
 * a counter rejection until the next append or clear. parse never removes bytes; only clear()
 * empties the buffer.
 */
package app.channel;

import android.util.Log;

import app.bytes.ByteUtils;
import protocol.FeatureSpec;
import protocol.FrameParser;
import java.util.Arrays;

/**
 * Holds raw received bytes and parses them as one frame: header byte, length byte, encrypted
 * payload with tag, then a 4-byte little-endian counter.
 */
public class CcFrameBuffer implements FrameParser
{
    protected static final String TAG = "e";


    /**
     * Read when each buffer array is allocated, so changing it affects only instances created
     * afterwards.
     */
    public static int BUFFER_SIZE = 1000;


    protected final byte[] buffer = new byte[BUFFER_SIZE];
    /**
     * Number of filled bytes, 0 to BUFFER_SIZE; parse expects the frame to start at index 0.
     */
    protected int length;

    protected UserSession session;
    protected boolean ccError;


    public CcFrameBuffer(UserSession session) {
        this.clear();
        this.session = session;
    }


    @Override
    public void append(byte b) {
        // When full, the oldest byte is dropped so the newest always lands in the last slot, and
        // length stays at BUFFER_SIZE.
        if (this.length == BUFFER_SIZE)
            this.shift();
        else
            this.length++;

        this.buffer[this.length-1] = b;
        // Any new byte clears a pending counter error.
        this.ccError = false;
    }


    @Override
    public FeatureSpec parse()
    {
        try
        {
            // clear the MSB of the header byte
            byte[] header = new byte[] { (byte)(this.buffer[0] & 0x7f) };
            // The length byte is passed on unchanged, while the header copy has its top bit
            // cleared.
            byte[] length = new byte[] { this.buffer[1] };


            // The length byte is unsigned: 0 to 255 payload bytes.
            int len = length[0] & 0xFF;
            // A frame with no tag and counter behind its length byte cannot be authenticated.
            if (len == 0)
                return null;

            // The encrypted part is the payload plus 6 bytes; e.g. length 10 reads 16 bytes
            // starting at index 2.
            len += 2 + 4;

            // This needs length + 8 bytes in the buffer, and the whole frame needs length + 12,
            // e.g. 18 and 22 for length 10.
            byte[] receivedPayload = this.readBytes(2, len);
            // An incomplete frame yields null and keeps the buffer so more bytes can arrive.
            if (receivedPayload == null)
                return null;


            // The counter follows the encrypted part; e.g. length 10 puts it at bytes 18 to 21.
            int fwCounter = ByteUtils.bytesToIntLE(this.readBytes((length[0] & 0xFF) + 8, 4));


            Log.d(TAG, "fw CC received: " + fwCounter);

            // check CC
            this.session.incrementCounter();

            // The local counter was advanced first, so the received counter must be at least one
            // above the last accepted value.
            int appCounter = this.session.getCounter();

            // E.g. with 5 as the last accepted value, appCounter becomes 6, so a received 6 or 9
            // passes and 5 is rejected.
            if (fwCounter < appCounter)
            {
                // integrity / replay attack protection CC error
                Log.e(TAG, "CC error!  app CC: " + appCounter + ", fw CC: " + fwCounter);
                this.ccError = true;
                // restore the value from before this frame
                this.session.setCounter(appCounter - 1);
                return null;
            }

            // A jump is allowed: with last value 5, a received 9 means the next frame needs at
            // least 10.
            this.ccError = false;
            // The received counter is adopted before decryption and rolled back below to the value
            // from before this frame if decryption fails.
            this.session.setCounter(fwCounter);


            byte[] payload = this.session.decrypt(header, receivedPayload);
            if (payload == null)
            {
                // decryption failed: restore previous value
                this.session.setCounter(appCounter - 1);
                return null;
            }


            // CC ok
            return new FeatureSpec(header, length, payload);
        }
        catch (Exception e) {
            // Any exception yields null and leaves the buffer as it is.
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Copies size bytes from offset, or returns null if they would run past the filled length.
     */
    protected  byte[] readBytes(int offset, int size)
    {
        int maxIndex = offset + size;

        // E.g. offset 2 and size 16 need a filled length of at least 18.
        if (maxIndex > this.length)
            return null;

        byte[] chunk = new byte[size];

        for (int i = offset, j = 0 ; i < maxIndex && j < size ; i++, j++)
            chunk[j] = this.buffer[i];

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
        // The last slot keeps its old value until append overwrites it.
        for (int i = 0 ; i < this.length-1 ; i++)
            this.buffer[i] = this.buffer[i+1];
    }

    /**
     * True only after a counter rejection, until the next append, clear or accepted counter.
     */
    public boolean isCcError() {
        return this.ccError;
    }
}
