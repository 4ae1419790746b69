/*
 * Polls a condition for up to 15000 ms, idling the main looper before each check and sleeping 20
 * ms between checks, so results other threads post back are applied before the condition is read;
 * on timeout it fails the test, naming what was awaited.
 */
package com.mitetia.mobile;

import android.os.Looper;

import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Waits for work that other threads post back to the main looper. */
public final class TestSupport {
    private TestSupport() {
    }

    public static void until(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }
}
