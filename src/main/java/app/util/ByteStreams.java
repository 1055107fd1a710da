/*
 * Reads a stream fully into a byte array, and wraps streams with a byte limit. toByteArray fills
 * chunks that start at 8192 bytes and double each round. assemble then copies the filled part of
 * each chunk, in order, into one array of exactly the total read.
 */
package app.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import com.google.common.math.IntMath;

public abstract class ByteStreams
{
    private static final OutputStream NULL_SINK = com.google.common.io.ByteStreams.nullOutputStream();


    public static InputStream limit(InputStream in, long limit) {
        return new LimitedInputStream(in, limit);
    }


    public static byte[] toByteArray(InputStream in) throws IOException
    {
        Preconditions.checkNotNull(in);
        int bufferSize = 8192;

        Deque<byte[]> bufs = new ArrayDeque<>(20);
        int totalLen = 0;

        // 2147483639 caps the total; once it is reached, one extra read checks for more input and
        // throws OutOfMemoryError if any remains.
        while (totalLen < 2147483639)
        {
            int remaining = Math.min(bufferSize, 2147483639 - totalLen);
            byte[] buf = new byte[remaining];
            bufs.add(buf);
            int off = 0;

            while (off < remaining)
            {
                // A short read keeps filling the same chunk; only -1 ends early, and totalLen then
                // counts just the bytes actually read.
                int read = in.read(buf, off, remaining - off);

                if (read == -1)
                    return assemble(bufs, totalLen);

                off += read;
                totalLen += read;
            }

            // Saturated doubling keeps the size from overflowing int, and the min above still
            // bounds each chunk by what the cap leaves.
            bufferSize = IntMath.saturatedMultiply(bufferSize, 2);
        }

        if ((in.read()) != -1)
            throw new OutOfMemoryError("input is too large to fit in a byte array");

        return assemble(bufs, 2147483639);
    }


    // joins the collected chunks into one array of totalLen bytes
    private static byte[] assemble(Deque<byte[]> bufs, int totalLen)
    {
        byte[] data = new byte[totalLen];
        int len;

        // Only the last chunk used may be partly filled. For example, 10000 bytes take 8192 from
        // the first chunk and 1808 from the 16384-byte second chunk. Empty input returns a
        // zero-length array and removes nothing from the deque.
        for(int remaining = totalLen; remaining > 0; remaining -= len)
        {
            byte[] buf = bufs.removeFirst();
            len = Math.min(remaining, buf.length);
            System.arraycopy(buf, 0, data, totalLen - remaining, len);
        }

        return data;
    }
}
