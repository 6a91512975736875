/*
 * Runs the light show end to end under Robolectric on a recorded sound and prints the outcome
 * instead of asserting. A shadow recorder source replays the file as microphone input. The guitar
 * is a shadow Bluetooth socket whose output sink is read back. EqMessages arrive through EventBus
 * into the volatile field last. Options come from system properties, which count as false unless
 * set to true.
 */
package com.evtania.guitar.toocai;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.evtania.confusion.entity.EqMessage;
import com.evtania.confusion.entity.GuitarLight;
import com.evtania.guitar.toocai.bluetooth.BlueToothControl;
import com.evtania.guitar.toocai.bluetooth.EQUtil;

import de.greenrobot.event.EventBus;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

import lib.tan8.util.CommonConstant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The example: plays -Dpcm=FILE (16-bit little-endian mono PCM at 8000 Hz, looped) to the light
 * show for about a second, with a stand-in guitar connected, and prints the last lights and frame.
 * Run it with: mvn -q test -Dtest=EqExample -Dpcm=FILE [-Dukulele=true] [-Dvolume=true] [-Dleft=true]
 */
@RunWith(RobolectricTestRunner.class)
public class EqExample {
    /**
     * Written on EventBus's posting thread and read by the test thread, hence volatile.
     */
    private volatile EqMessage last;

    public void onEvent(EqMessage message) {
        last = message;
    }

    @Test
    public void run() throws Exception {
        ShortBuffer samples = ByteBuffer.wrap(Files.readAllBytes(Paths.get(System.getProperty("pcm"))))
                .order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            int position;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    // The modulo wraps position back to the start, so a file of any length plays
                    // without end; every read is filled in full.
                    data[offset + i] = samples.get(position++ % samples.limit());
                }
                return size;
            }
        });

        BluetoothDevice guitar = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // Taken before connect and later read as the bytes the guitar received.
        InputStream received = Shadows.shadowOf(guitar.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getOutputStreamSink();
        BlueToothControl.getInstance().connect(guitar);
        EventBus.getDefault().register(this);

        CommonConstant.setCurrentUkelili(Boolean.getBoolean("ukulele"));
        EQUtil eq = EQUtil.instance();
        if (Boolean.getBoolean("volume")) {
            EQUtil.setIsLightModePinpu(false);
        }
        if (Boolean.getBoolean("left")) {
            EQUtil.setIsLightStartLeft(true);
        }
        eq.setOpenEQ(true);
        eq.setSendEQ(true);
        eq.startEQ();
        // One second is about seven 128 ms blocks of 1024 samples at 8000 Hz.
        Thread.sleep(1000);
        eq.stopEQ();
        // Gives a message already on its way time to reach onEvent before last is read.
        Thread.sleep(200);

        if (last == null) {
            System.out.println("No EqMessage: the file gave no spectrum.");
            return;
        }
        StringBuilder out = new StringBuilder("Lights (fret, then strings 0-5, O lit):\n");
        for (int fret = 0; fret < 25; fret++) {
            out.append(String.format("%2d ", fret));
            for (int string = 0; string < 6; string++) {
                GuitarLight light = last.lights.get(fret * 6 + string);
                out.append(light.isEnable ? 'O' : '.');
            }
            out.append('\n');
        }
        // available() counts every byte written during the run; only the last 25 (one frame) are
        // printed, each a bitmask of the lit strings on one fret.
        byte[] all = new byte[received.available()];
        received.read(all);
        out.append("Last frame sent to the guitar:");
        for (int i = Math.max(0, all.length - 25); i < all.length; i++) {
            out.append(String.format(" %02x", all[i]));
        }
        System.out.println(out);
    }
}
