/*
 * Static holder for the application context, which GuitarApp sets and SPUtil reads.
 */
package com.evtania.guitar.toocai.lguitar.audioAnalyser.utils;

import android.content.Context;

public class ChordListenerDelegate {
    /**
     * Keeps the application's context for code that has none of its own.
     */
    public static class ContextKeeper {
        private static Context context;

        public static Context getContext() {
            return context;
        }

        public static void setContext(Context context) {
            // Keeps the application context rather than the argument, so no Activity stays
            // referenced; getContext gives null until this runs.
            ContextKeeper.context = context.getApplicationContext();
        }
    }
}
