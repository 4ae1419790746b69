package com.ralvatix;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.Vector;

/**
 * A printer port over Bluetooth RFCOMM (the serial port profile).
 */
public class BluetoothPort {
    private static final UUID SERIAL_PORT_PROFILE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final String macAddress;
    private BluetoothSocket socket;
    private InputStream input;
    private OutputStream output;

    public BluetoothPort(String macAddress) {
        this.macAddress = macAddress;
    }

    public boolean openPort() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled() || !BluetoothAdapter.checkBluetoothAddress(macAddress)) {
            return false;
        }
        try {
            socket = adapter.getRemoteDevice(macAddress).createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE);
            adapter.cancelDiscovery();
            socket.connect();
            input = socket.getInputStream();
            output = socket.getOutputStream();
            return true;
        } catch (IOException | SecurityException e) {
            closePort();
            return false;
        }
    }

    public void closePort() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignore) {
        }
        socket = null;
        input = null;
        output = null;
    }

    public void writeDataImmediately(Vector<Byte> data) throws IOException {
        byte[] bytes = new byte[data.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = data.get(i);
        }
        writeDataImmediately(bytes);
    }

    public void writeDataImmediately(byte[] bytes) throws IOException {
        if (output == null) throw new IOException("port is closed");
        output.write(bytes);
        output.flush();
    }

    /** Blocks until the printer sends something; -1 once the port is closed. */
    public int readData(byte[] buffer) throws IOException {
        if (input == null) throw new IOException("port is closed");
        return input.read(buffer);
    }
}
