/*
 * Records 16-bit mono audio at 8000 Hz on one worker thread in blocks of 1024 samples, each about
 * 128 ms long. For each block it publishes a new 512-bin DFT magnitude array through TunerInfo.
 * stopListen clears the volatile flag, waits for the worker, then stops and releases the recorder.
 */
package com.evtania.guitar.toocai.lguitar.audioAnalyser.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Reads the microphone on a background thread and hands the magnitude spectrum of each block
 * of samples to {@link TunerInfo}.
 */
public class TuneListener {
    private static final int SAMPLE_RATE = 8000;
    private static final int BLOCK = 1024;
    /**
     * One full period at 1024 points; index (k*n) % BLOCK reuses it for every bin, since the
     * exponential repeats every BLOCK steps.
     */
    private static final float[] COS = new float[BLOCK];
    private static final float[] SIN = new float[BLOCK];

    static {
        for (int n = 0; n < BLOCK; n++) {
            COS[n] = (float) Math.cos(2 * Math.PI * n / BLOCK);
            SIN[n] = (float) Math.sin(2 * Math.PI * n / BLOCK);
        }
    }

    private AudioRecord audioRecord;
    private Thread thread;
    private volatile boolean listening;

    public synchronized void startListen() {
        // BLOCK * 2 bytes is one block of 16-bit samples, so the buffer holds at least a whole
        // block.
        int bufferSize = Math.max(BLOCK * 2, AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        audioRecord.startRecording();
        listening = true;
        final AudioRecord record = audioRecord;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                short[] block = new short[BLOCK];
                while (listening) {
                    int filled = 0;
                    while (listening && filled < BLOCK) {
                        int read = record.read(block, filled, BLOCK - filled);
                        // A negative value is an AudioRecord error code; the worker ends while the
                        // recorder stays open until stopListen.
                        if (read < 0) {
                            return;
                        }
                        filled += read;
                    }
                    // A block cut short by stopListen is dropped, not analysed.
                    if (filled == BLOCK) {
                        TunerInfo.instance().setAmplitudes(spectrum(block));
                    }
                }
            }
        }, "TuneListener");
        thread.start();
    }

    public synchronized void stopListen() {
        if (thread == null) {
            return;
        }
        listening = false;
        try {
            // Joining first means the recorder is stopped and released only after the worker has
            // left its last read.
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        thread = null;
        audioRecord.stop();
        audioRecord.release();
        audioRecord = null;
    }

    /** |sum of x[n]*e^(-2*pi*i*k*n/BLOCK)| for k = 0 .. BLOCK/2-1, with x[n] = sample/32768. */
    private static float[] spectrum(short[] samples) {
        float[] x = new float[BLOCK];
        for (int n = 0; n < BLOCK; n++) {
            x[n] = samples[n] / 32768f;
        }
        float[] amplitudes = new float[BLOCK / 2];
        for (int k = 0; k < BLOCK / 2; k++) {
            float re = 0, im = 0;
            for (int n = 0; n < BLOCK; n++) {
                int i = (k * n) % BLOCK;
                re += x[n] * COS[i];
                im -= x[n] * SIN[i];
            }
            // Not divided by BLOCK: a sine of peak A/32768 lying exactly on bin k gives about
            // A/32768*512, so a full-scale tone gives 512.
            amplitudes[k] = (float) Math.sqrt(re * re + im * im);
        }
        return amplitudes;
    }
}
