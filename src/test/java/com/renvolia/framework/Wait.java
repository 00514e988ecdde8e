/*
 * Advances the Robolectric main looper: idle runs tasks due within the given milliseconds of its
 * clock, and until polls a condition, advancing 50 ms and sleeping 5 ms of real time each round so
 * other threads can progress.
 */
package com.renvolia.framework;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the main looper (and its clock) while the players', cast and network threads work. */
public final class Wait {

    private Wait() {
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static void until(BooleanSupplier condition) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            // At most 1500 rounds, which is 75 seconds of looper time.
            assertTrue("timed out", i < 1500);
            idle(50);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle(0);
    }
}
