/*
 * Plain public fields for one light's position and on/off state, with no range checks.
 */
package com.evtania.confusion.entity;

/**
 * One light of the fretboard: the light under string {@code string} at fret {@code fret}.
 */
public class GuitarLight {
    public int fret;
    public int string;
    public boolean isEnable;
}
