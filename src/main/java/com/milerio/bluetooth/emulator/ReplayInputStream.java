package com.milerio.bluetooth.emulator;

import java.io.IOException;
import java.io.InputStream;

/** The replay input stream returns on every read the next message
 */
public class ReplayInputStream extends InputStream {

    /** Array of strings */
    private String[] lines;

    /** Position within the lines of text */
    private int pos;

    /** The delay between two messages
     */
    private long delayMillis;

    /** Set once close() has been called */
    private boolean closed;

    /** Create a stream, the messages are delayed by delayMillis
     * @param lines list of strings (lines) to send
     * @param delayMillis delay between the messages
     */
    public ReplayInputStream(String[] lines, long delayMillis) {
        super();
        // Overwritten three lines below by the constructor argument.
        this.delayMillis = 500;
        this.lines = lines;
        pos = 0;
        this.delayMillis= delayMillis;
    }

    @Override
    public void close() {
        // Records the close, so a reader reaching the end later does not block, and wakes a
        // reader already blocked in wait().
        try {
            // Wakes up a reader waiting after the last message
            synchronized (this) {
                closed = true;
                notify();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
    
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        try {
            // Every read call sleeps first, so each message arrives delayDelayMillis after the
            // previous call.
            Thread.sleep(delayMillis);
        } catch (Exception e) {
            throw new IOException("Error in Thread.sleep: " + e.getMessage());
        }

        // One whole line per call, without a trailing newline; a line longer than len is cut and
        // the rest is lost.
        if (pos < lines.length) {
            String line = lines[pos++];
            byte bytes[] = line.getBytes();
            len = (bytes.length <= len) ? bytes.length : len;
            for (int i = 0; i < len; i++) {
                b[i+off] = bytes[i];
            }
            return len;
        } else {
            // After the last line the reader blocks until close() notifies it, then sees end of
            // stream (-1).
            try {
                synchronized (this) {
                    while (!closed)
                        this.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (Throwable t) {
                throw new IOException(t.getMessage());
            }
            return -1;
        }
    }

    @Override
    public int read() throws IOException {
        // Only the array read is supported; single-byte reads always fail.
        throw new IOException("No use this!");
    }
}
