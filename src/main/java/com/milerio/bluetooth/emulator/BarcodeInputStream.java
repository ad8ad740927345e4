/*
 * Emulates a scanner as a stream: each bulk read sleeps, then writes one numbered "barcode-N"
 * message into the caller's buffer, with a newline except on every third message. The single-byte
 * read always throws.
 */
package com.milerio.bluetooth.emulator;

import java.io.IOException;
import java.io.InputStream;

/**
 * Special InputStream to emulate scanner outputs as InputStream.
 */
public class BarcodeInputStream extends InputStream {

    /** The delay in milliseconds. */
    private long delayMillis;

    /** Counting the number of transmitted barcodes. */
    private int counter;

    public BarcodeInputStream() {
        this.delayMillis = 500;
    }

    /**
     * Emulate a barcode input stream.
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        try {
            Thread.sleep(delayMillis);
        } catch (Exception e) {
            throw new IOException("Error in Thread.sleep: " + e.getMessage());
        }
        byte[] bytes;
        // The counter is incremented before the test, so messages 3, 6, 9 and so on are written
        // without a newline.
        if (++counter % 3 == 0) {
            bytes = new String("barcode-" + counter).getBytes();
        } else {
            bytes = new String("barcode-" + counter + "\n").getBytes();
        }
        for (int i = 0; i < bytes.length; i++)
            b[i + off] = bytes[i];
        // The delay goes 500, 1000, 2000; the next doubling gives 4000, which exceeds 2000 and
        // resets it to 500.
        delayMillis *= 2;
        if (delayMillis > 2000) {
            delayMillis = 500;
        }
        return bytes.length;
    }

    @Override
    public int read() throws IOException {
        throw new IOException("No use this!");
    }
}
