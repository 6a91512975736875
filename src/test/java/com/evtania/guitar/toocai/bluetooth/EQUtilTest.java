/*
 * Checks EQUtil's light show under Robolectric with a pure tone fed in as microphone input.
 * Results come back as EqMessages through EventBus and as frames through a shadow Bluetooth
 * socket. Each test starts from fresh singletons, an empty spectrum and guitar mode. Patterns are
 * flattened to 150 booleans at index fret*6 + string, and most tests compare the first three with
 * an exact expected array.
 */
package com.evtania.guitar.toocai.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.evtania.confusion.entity.EqMessage;
import com.evtania.confusion.entity.GuitarLight;
import com.evtania.guitar.toocai.lguitar.audioAnalyser.utils.TunerInfo;

import de.greenrobot.event.EventBus;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import lib.tan8.util.CommonConstant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class EQUtilTest {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /** Peak of the 156.25 Hz sine (bin 20) that the microphone hears; 32 gives -12 dB. */
    private volatile double toneAmplitude = 32;
    /**
     * EventBus adds from its posting thread while the test reads and streams; the copy-on-write
     * list allows both without locking.
     */
    private final List<boolean[]> patterns = new CopyOnWriteArrayList<>();
    private volatile int lightCount;
    private EQUtil eq;

    @Before
    public void setUp() throws Exception {
        // Nulling the singleton fields makes instance() and getInstance() build new objects, so no
        // settings or socket carry over between tests.
        reset(EQUtil.class, "eqUtil");
        reset(BlueToothControl.class, "instance");
        // Clears any spectrum left by an earlier test so it can't feed the first tick.
        TunerInfo.instance().setAmplitudes(null);
        CommonConstant.setCurrentUkelili(false);
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            // n runs on across reads, so the sine keeps its phase from one block to the next.
            long n;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, n++) {
                    // 156.25 Hz has a period of 51.2 samples, so a 1024-sample block holds exactly
                    // 20 cycles and all the energy falls in bin 20 (156.25 / 7.8125).
                    data[offset + i] = (short) Math.round(toneAmplitude * Math.sin(2 * Math.PI * 156.25 * n / 8000));
                }
                return size;
            }
        });
        eq = EQUtil.instance();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        eq.setOpenEQ(false);
        eq.stopEQ();
        eq.setSendEQ(false);
        EventBus.getDefault().unregister(this);
        ShadowAudioRecord.clearSource();
    }

    public void onEvent(EqMessage message) {
        lightCount = message.lights.size();
        boolean[] lit = new boolean[150];
        for (GuitarLight light : message.lights) {
            lit[light.fret * 6 + light.string] = light.isEnable;
        }
        patterns.add(lit);
    }

    private static void reset(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        // Works only on static fields; a name not declared exactly as given throws
        // NoSuchFieldException.
        f.set(null, null);
    }

    private void awaitPatterns(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Polls every 20 ms for up to 10 s, then asserts, so a timeout fails with the count
        // reached.
        while (patterns.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("EqMessages: " + patterns.size(), patterns.size() >= count);
    }

    private void startAndExpect(boolean[] expected) throws InterruptedException {
        patterns.clear();
        eq.setOpenEQ(true);
        eq.startEQ();
        awaitPatterns(3);
        // Demands the exact pattern from the very first tick, not only after it settles.
        for (int i = 0; i < 3; i++) {
            assertArrayEquals("tick " + i, expected, patterns.get(i));
        }
    }

    private static boolean[] lit(int[] frets, int... strings) {
        boolean[] lit = new boolean[150];
        for (int fret : frets) {
            for (int string : strings) {
                // lit(new int[] {10}, 0, 1, 2) sets indices 60, 61 and 62.
                lit[fret * 6 + string] = true;
            }
        }
        return lit;
    }

    private static boolean rowIs(boolean[] pattern, int fret, int litStrings) {
        for (int s = 0; s < 6; s++) {
            // True only when strings 0..litStrings-1 are lit and the rest dark: rowIs(p, 10, 2)
            // needs 60 and 61 on, 62 to 65 off.
            if (pattern[fret * 6 + s] != (s < litStrings)) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void settingsAreStoredAndReadBackAtStart() throws Exception {
        EQUtil.setIsLightStartLeft(true);
        EQUtil.setIsLightModePinpu(false);
        EQUtil.setIsLightStyleClassic(true);
        EQUtil.setDismissSpeed(25);
        EQUtil.setWINDOWSIZE(40);
        // resetEQ and the direct write to WINDOWSIZE change only the live values, yet a new
        // instance() must report 25 and 40, so the setters are expected to store what they are
        // given.
        EQUtil.resetEQ();
        EQUtil.WINDOWSIZE = 30;
        reset(EQUtil.class, "eqUtil");
        eq = EQUtil.instance();
        assertTrue(EQUtil.isLightStartLeft());
        assertFalse(EQUtil.isLightModePinpu());
        assertTrue(EQUtil.isLightStyleClassic());
        assertEquals(25f, EQUtil.getG(), 0f);
        assertEquals(40, EQUtil.getWINDOWSIZE());
    }

    @Test
    public void resetEQRestoresDefaults() {
        EQUtil.setIsLightStartLeft(true);
        EQUtil.setIsLightModePinpu(false);
        EQUtil.setIsLightStyleClassic(true);
        EQUtil.setDismissSpeed(25);
        EQUtil.resetEQ();
        assertEquals(EQUtil.DEFAULT_ORIETATION_MODE, EQUtil.isLightStartLeft());
        assertEquals(EQUtil.DEFAULT_LIGHT_MODE, EQUtil.isLightModePinpu());
        assertEquals(EQUtil.DEFAULT_STYLE_MODE, EQUtil.isLightStyleClassic());
        assertEquals(EQUtil.DEFAULT_DISMISS_SPEED, EQUtil.getG(), 0f);
    }

    @Test
    public void eqRunsOnlyWhileOpenAndStarted() throws Exception {
        // Started but not opened: no pattern may appear within 400 ms.
        eq.startEQ();
        Thread.sleep(400);
        assertEquals(0, patterns.size());

        eq.setOpenEQ(true);
        eq.startEQ();
        awaitPatterns(2);
        eq.stopEQ();
        assertStopped();

        eq.startEQ();
        awaitPatterns(patterns.size() + 2);
        // Closing alone, without stopEQ, must stop the ticks too.
        eq.setOpenEQ(false);
        assertStopped();
    }

    private void assertStopped() throws InterruptedException {
        // The 150 ms wait lets a tick already in flight land; the count must then stay put for 400
        // ms, about three 128 ms blocks.
        Thread.sleep(150);
        int count = patterns.size();
        Thread.sleep(400);
        assertEquals(count, patterns.size());
    }

    @Test
    public void eqMessagesCarryAllLightsToSubscribers() throws Exception {
        eq.setOpenEQ(true);
        eq.startEQ();
        awaitPatterns(1);
        assertEquals(150, lightCount);
    }

    @Test
    public void spectrumLightsStringsFromEitherSideAndFallsBack() throws Exception {
        startAndExpect(lit(new int[] {10}, 0, 1, 2));
        eq.stopEQ();
        EQUtil.setIsLightStartLeft(true);
        // The start side flips which strings light: 0 to 2 from the default side, 3 to 5 from the
        // left.
        startAndExpect(lit(new int[] {10}, 3, 4, 5));
        eq.stopEQ();

        // Silence: row 10 falls back from 3 strings through 2 to none, not at once.
        EQUtil.setIsLightStartLeft(false);
        toneAmplitude = 0;
        startAndExpect(lit(new int[] {10}, 0, 1, 2));
        long end = System.currentTimeMillis() + 5000;
        while (!rowIs(patterns.get(patterns.size() - 1), 10, 0) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Some pattern on the way down must show exactly two strings on row 10, and the last one
        // must be fully dark.
        assertTrue(patterns.stream().anyMatch(p -> rowIs(p, 10, 2)));
        assertArrayEquals(new boolean[150], patterns.get(patterns.size() - 1));
    }

    @Test
    public void spectrumOnUkuleleLights17RowsOf4Strings() throws Exception {
        CommonConstant.setCurrentUkelili(true);
        // Ukulele mode must light strings 0 and 1 at fret 5 for the same tone.
        startAndExpect(lit(new int[] {5}, 0, 1));
    }

    @Test
    public void volumeLightsTheTopFretsOnAllStrings() throws Exception {
        // 152/32768 gives about 1.49 dB over the loudest band: rate 0.5, 12 of 25 frets.
        toneAmplitude = 152;
        EQUtil.setIsLightModePinpu(false);
        // Frets 13 to 24 are the top 12 of 25, lit across all six strings.
        startAndExpect(lit(new int[] {13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24}, 0, 1, 2, 3, 4, 5));
    }

    @Test
    public void lightsReachTheConnectedGuitarOnlyWhenSent() throws Exception {
        BluetoothDevice guitar = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        InputStream sink = Shadows.shadowOf(guitar.createRfcommSocketToServiceRecord(SERIAL_PORT)).getOutputStreamSink();
        boolean[] expected = lit(new int[] {10}, 0, 1, 2);

        eq.setSendEQ(true);
        startAndExpect(expected);
        eq.stopEQ();
        // Send turned on but nothing connected: no byte may reach the guitar.
        assertEquals("no guitar connected", 0, sink.available());

        BlueToothControl.getInstance().connect(guitar);
        eq.setSendEQ(false);
        startAndExpect(expected);
        eq.stopEQ();
        assertEquals("send off", 0, sink.available());

        eq.setSendEQ(true);
        startAndExpect(expected);
        byte[] frame = new byte[25];
        // 0b111 sets bits 0, 1 and 2, strings 0 to 2 at fret 10.
        frame[10] = 0b111;
        assertArrayEquals(frame, sink.readNBytes(25));
        assertArrayEquals(frame, sink.readNBytes(25));
    }

    @Test
    public void failedWriteDropsTheGuitarAndSkipsDone() throws Exception {
        BluetoothDevice guitar = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        BluetoothSocket socket = guitar.createRfcommSocketToServiceRecord(SERIAL_PORT);
        BlueToothControl.getInstance().connect(guitar);
        assertTrue(BlueToothControl.isBluetoothControlUsable());
        // Closing the sink is how this test makes the socket's next write fail.
        Shadows.shadowOf(socket).getOutputStreamSink().close();
        boolean[] done = new boolean[1];
        // done is a one-slot array so the lambda can set a flag the test reads afterwards.
        BlueToothControl.getInstance().sendLightSelectable(eq.getLights(), () -> done[0] = true);
        assertFalse(BlueToothControl.isBluetoothControlUsable());
        assertFalse(done[0]);
    }
}
