/*
 * Emulated connection exposing a fixed name, a fixed address and a supplied input stream, with
 * output falling back to System.out when none is given. open and reset do nothing, and isOpen and
 * isPaired always return true. close, also reached through disconnect, closes and drops both
 * streams and rethrows any IOException unchecked as a BluetoothException.
 */
package com.milerio.bluetooth.emulator;

import com.milerio.bluetooth.BluetoothConnection;
import com.milerio.bluetooth.BluetoothException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implements a dummy Bluetooth device.
 */
public class DummyBluetoothDevice implements BluetoothConnection {

    private String address;
    private String name;
    private InputStream input;
    private OutputStream output;

    protected DummyBluetoothDevice(String address) {
        // The short form names the device after its address and feeds it numbered barcode
        // messages.
        this("Dummy device " + address, address, new BarcodeInputStream(),
                null);
    }

    protected DummyBluetoothDevice(String name, String address,
            InputStream input, OutputStream output) {
        this.name = name;
        this.address = address;
        this.input = input;
        // Null output falls back to System.out, which close() below leaves open.
        this.output = output == null ? System.out : output;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public void close() {
        // The first successful close clears input, so a second close does nothing.
        if (input != null) {
            try {
                input.close();
                input = null;
                // System.out is shared by the whole process, so it is skipped here.
                if (output != System.out)
                    output.close();
                output = null;
            } catch (IOException e) {
                // sneakyThrow lets a checked BluetoothException escape close(), which declares no
                // exceptions.
                throw sneakyThrow(new BluetoothException("Close connection", e));
            }
        }
    }

    @Override
    public void disconnect() {
        close();
    }

    @Override
    public InputStream getInputStream() {
        return input;
    }

    @Override
    public OutputStream getOutputStream() {
        return output;
    }

    @Override
    public boolean isOpen() {
        return true;
    }

    @Override
    public void reset() {
    }

    @Override
    public boolean isPaired() {
        return true;
    }

    @Override
    public void open() {
    }

    /** Rethrows the given exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
