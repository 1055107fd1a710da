/*
 * Closes an input stream and swallows any IOException, logging it at WARNING level through
 * java.util.logging; a null stream is ignored.
 */
package app.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class Closeables
{
    private static final Logger logger = Logger.getLogger(Closeables.class.getName());


    public static void closeQuietly(InputStream inputStream)
    {
        if (inputStream == null)
            return;

        try
        {
            inputStream.close();
        }
        catch (IOException e)
        {
            // The logged source class is a fixed string, not this class's name.
            logger.logp(Level.WARNING, "com.google.common.io.Closeables", "close", "IOException thrown while closing Closeable.", e);
        }
    }
}
