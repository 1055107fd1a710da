/*
 * Wraps a stream so at most a given number of bytes can be read or skipped. remaining counts down
 * on each read and skip, and reads return -1 at zero even if the inner stream has more. mark saves
 * the current count and reset restores it, so bytes reread after reset are charged again from the
 * marked point.
 */
package app.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

final class LimitedInputStream extends FilterInputStream
{
    private long markLimit;

    private long remaining;


    LimitedInputStream(InputStream in, long limit)
    {
        super(in);
        // -1 means no mark has been set, and reset checks for it.
        this.markLimit = -1L;
        this.remaining = 0L;
        Preconditions.checkNotNull(in);
        this.remaining = limit;
    }

    public final int available() throws IOException {
        // Never reports more than the remaining allowance; the int cast is sound because the
        // result is at most the inner int.
        return (int) Math.min(super.available(), this.remaining);
    }

    public final synchronized void mark(int readLimit)
    {
        super.mark(readLimit);
        // Saving remaining lets reset give back the bytes consumed since the mark.
        this.markLimit = this.remaining;
    }

    public final int read() throws IOException {
        if (this.remaining == 0L)
        {
            return -1;
        }
        else
        {
            int result = super.read();
            if (result != -1)
            {
                --this.remaining;
            }

            return result;
        }
    }

    public final synchronized void reset() throws IOException
    {
        if (!super.markSupported())
        {
            throw new IOException("Mark not supported");
        }
        else if (this.markLimit == -1L)
        {
            throw new IOException("Mark not set");
        }
        else
        {
            super.reset();
            this.remaining = this.markLimit;
        }
    }

    public final long skip(long count) throws IOException
    {
        // Skip is capped at the allowance and charged only what the inner stream actually skipped;
        // with 5 left, skip(10) asks for 5.
        count = Math.min(count, this.remaining);
        count = super.skip(count);
        this.remaining -= count;
        return count;
    }

    public final int read(byte[] buffer, int offset, int length) throws IOException
    {
        if (this.remaining == 0L)
        {
            return -1;
        }
        else
        {
            // The request is clamped to the allowance; with 3 left, a 10-byte read returns at most
            // 3.
            length = (int) Math.min(length, this.remaining);
            length = super.read(buffer, offset, length);
            if (length != -1)
            {
                this.remaining -= length;
            }

            return length;
        }
    }
}
