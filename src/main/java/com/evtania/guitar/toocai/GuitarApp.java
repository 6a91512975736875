/*
 * Hands the application context to ContextKeeper when the process starts, before any activity
 * runs, so SPUtil can reach preferences.
 */
package com.evtania.guitar.toocai;

import android.app.Application;

import com.evtania.guitar.toocai.lguitar.audioAnalyser.utils.ChordListenerDelegate;

public class GuitarApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ChordListenerDelegate.ContextKeeper.setContext(this);
    }
}
