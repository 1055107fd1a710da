package app.util;

import java.io.OutputStream;

/** Stand-in for Guava's null output stream: it drops every byte. */
final class NullOutputStream extends OutputStream {
    @Override
    public void write(int b) {
    }
}
