/*
 * Checks that StreamHandler.run returns when its stream fails after one line; the 10-second
 * timeout fails the test if run keeps reading a stream that only throws.
 */
package com.ibm.itm.spd.util;

import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class StreamHandlerTest
{
    /** Gives one line, then fails on every read, as a broken pipe does. */
    private static InputStream brokenAfterOneLine()
    {
        return new InputStream()
        {
            private boolean sent;

            public int read() throws IOException
            {
                // Single-byte reads fail at once, so only the bulk read ever yields data.
                throw new IOException("broken");
            }

            public int read(byte[] b, int off, int len) throws IOException
            {
                if (sent)
                {
                    throw new IOException("broken");
                }
                sent = true;
                b[off] = 'a';
                b[off + 1] = '\n';
                return 2;
            }
        };
    }

    @Test(timeout = 10000)
    public void aFailedReadEndsTheStream()
    {
        new StreamHandler(brokenAfterOneLine(), "ErrorStream").run();
    }
}
