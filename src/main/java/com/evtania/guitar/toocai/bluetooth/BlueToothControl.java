/*
 * Keeps one process-wide RFCOMM link to the guitar and turns light lists into fixed 25-byte frames
 * for it. The socket field is the whole connection state. It is null until connect succeeds, and
 * null again after any failed write. Every send checks it first. connect and sendLightSelectable
 * are synchronized on the one instance, so a frame is never written while the socket is being
 * swapped.
 */
package com.evtania.guitar.toocai.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.evtania.confusion.entity.GuitarLight;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

/**
 * The link to the guitar: an RFCOMM socket on the serial-port profile.
 */
public class BlueToothControl {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int FRETS = 25;
    private static BlueToothControl instance;
    private BluetoothSocket socket;

    public static synchronized BlueToothControl getInstance() {
        if (instance == null) {
            instance = new BlueToothControl();
        }
        return instance;
    }

    public static boolean isBluetoothControlUsable() {
        return getInstance().socket != null;
    }

    /** Opens the link to the guitar that the user picked. */
    public synchronized void connect(BluetoothDevice device) throws IOException {
        BluetoothSocket newSocket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
        newSocket.connect();
        // Assigned only after connect() returns, so a failed connection throws and leaves any
        // earlier socket in place.
        socket = newSocket;
    }

    /**
     * Sends one frame of 25 bytes, byte f for fret f, bit s set when the light of string s is lit.
     * A failed write drops the connection.
     */
    public synchronized void sendLightSelectable(ArrayList<GuitarLight> lights, Runnable done) {
        if (socket == null) {
            return;
        }
        byte[] frame = new byte[FRETS];
        for (GuitarLight light : lights) {
            if (light.isEnable) {
                // Lights on the same fret OR into one byte: strings 0, 1 and 2 at fret 10 give
                // frame[10] = 0b111. A fret outside 0..24 throws ArrayIndexOutOfBoundsException.
                frame[light.fret] |= (byte) (1 << light.string);
            }
        }
        try {
            socket.getOutputStream().write(frame);
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
            return;
        }
        if (done != null) {
            done.run();
        }
    }
}
