/*
 * Stand-in for the outside library's CommonConstant, which can't be had here: it holds only
 * the instrument choice that EQUtil reads.
 */
package lib.tan8.util;

public class CommonConstant {
    private static volatile boolean currentUkelili = false;

    /** True when the app is set to ukulele, false for guitar (the default). */
    public static boolean isCurrentUkelili() {
        return currentUkelili;
    }

    public static void setCurrentUkelili(boolean ukelili) {
        currentUkelili = ukelili;
    }
}
