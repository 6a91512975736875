/*
 * Process-wide slot where the listener thread publishes each spectrum and other threads read the
 * newest one.
 */
package com.evtania.guitar.toocai.lguitar.audioAnalyser.utils;

/**
 * Holds the latest spectrum that the microphone gave.
 */
public class TunerInfo {
    private static TunerInfo tunerInfo;
    /**
     * Volatile so readers on other threads see each newly set array; TuneListener sets a new array
     * for every block.
     */
    private volatile float[] amplitudes;

    public static synchronized TunerInfo instance() {
        if (tunerInfo == null) {
            tunerInfo = new TunerInfo();
        }
        return tunerInfo;
    }

    /** The latest magnitude spectrum, bin k at k*4000/512 Hz; null before any sound. */
    public float[] getAmplitudes() {
        return amplitudes;
    }

    public void setAmplitudes(float[] amplitudes) {
        this.amplitudes = amplitudes;
    }
}
