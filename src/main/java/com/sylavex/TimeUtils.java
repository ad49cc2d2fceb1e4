/*
 * Blocking sleep and elapsed-time helpers on wall-clock milliseconds.
 */
package com.sylavex;

public final class TimeUtils {

    private TimeUtils() {
    }

    public static void pause(final int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it.
            Thread.currentThread().interrupt();
        }
    }

    public static boolean hasElapsed(final long startMillis, final int seconds) {
        return System.currentTimeMillis() - startMillis >= seconds * 1000L;
    }
}
