package com.evdevel.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Returns the bytes of a file from last to first, filling a buffer backwards one block at a time.
 */
public class ReverseFileInputStream extends InputStream {
    private final byte[] buffer;

    /**
     * can be seek()-ed, read()-ed any way you want
     */
    private final RandomAccessFile file;

    /**
     * number of bytes not yet returned by {@link #read()}
     */
    private long remaining;

    /**
     * points to the next position to read from in the buffer
     */
    private int bufferPos;

    public ReverseFileInputStream(final File f, final int bufferSize_bytes) throws IOException {
        assert f != null && f.exists() && f.isFile() && f.canRead();
        buffer = new byte[bufferSize_bytes];
        file = new RandomAccessFile(f, "r");
        remaining = file.length();
        bufferPos = 0;
    }

    /**
     * Reads a single byte from the end of the file.
     *
     * @see InputStream#read()
     */
    @Override
    public int read() throws IOException {
        // Returns -1 once every byte, counted from the file length, has been returned.
        if (remaining <= 0)
            return -1;

        // check if we need to replace data in our buffer
        if (--bufferPos < 0) {
            bufferPos = buffer.length;
            long newRemaining = remaining - buffer.length;
            if (newRemaining < 0) {
                // The final block is shorter: with 10 bytes left and a 4096-byte buffer, only 10
                // bytes are read, from offset 0.
                bufferPos = buffer.length + (int) newRemaining;
                newRemaining = 0;
            }

            // read next bunch of bytes in the buffer
            // use the length parameter here, because this could be the last few bytes of the stream.
            file.seek(newRemaining);
            file.readFully(buffer, 0, bufferPos);
            // Recursing after a refill returns the last byte of the new block, since bufferPos is
            // decremented once more.
            return read();
        } else {
            --remaining;
            return buffer[bufferPos] & 0xFF;
        }
    }

    /**
     * Closes the associated file
     *
     * @see InputStream#close()
     */
    @Override
    public void close() throws IOException {
        file.close();
    }
}
