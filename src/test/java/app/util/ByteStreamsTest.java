/*
 * Tests ByteStreams.toByteArray on a whole stream and on one capped by ByteStreams.limit. It also
 * tests Closeables.closeQuietly on a stream whose close throws, and on null.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class ByteStreamsTest {

    @Test
    public void copiesWholeStreamAndLimitStopsAtItsBudget() throws IOException {
        byte[] data = new byte[30000];
        // The (byte) cast wraps every 256 bytes, so position 9999 holds (byte) 9999, which is 15,
        // since 9999 = 39 × 256 + 15.
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;

        assertArrayEquals(data, ByteStreams.toByteArray(new ByteArrayInputStream(data)));

        InputStream limited = ByteStreams.limit(new ByteArrayInputStream(data), 10000);
        // available reports the cap of 10000, not the 30000 bytes the underlying stream still
        // holds.
        assertEquals(10000, limited.available());
        byte[] read = ByteStreams.toByteArray(limited);
        assertEquals(10000, read.length);
        assertEquals(data[9999], read[9999]);
        // Once the budget is used up, the limited stream reports end of stream even though 20000
        // bytes remain beneath it.
        assertEquals(-1, limited.read());
    }

    @Test
    public void closeQuietlySwallowsTheCloseError() {
        boolean[] closed = {false};
        Closeables.closeQuietly(new ByteArrayInputStream(new byte[0]) {
            @Override
            public void close() throws IOException {
                closed[0] = true;
                throw new IOException("disk gone");
            }
        });
        // null must be accepted without throwing.
        Closeables.closeQuietly(null);

        // close really ran. Its IOException did not escape, or the test would not have reached
        // this line.
        assertEquals(true, closed[0]);
    }
}
