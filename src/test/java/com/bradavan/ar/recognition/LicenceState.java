package com.bradavan.ar.recognition;

import android.os.Looper;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers. The engine stand-in always refuses the licence, so a test of a job behind it
 * leaves RecognitionManager's static state as a passed InitRecognition leaves it.
 */
public class LicenceState {

    /**
     * Reproduces a passed InitRecognition: the frame comes from the engine's server buffer and the
     * descriptor is sized to that buffer's capacity.
     */
    public static void pass() throws Exception {
        set("LicenceChecked", true);
        set("NativeWrapperInitialized", true);
        ByteBuffer frame = ARNativeWrapper.GetServerBuffer();
        set("CloudRecognitionFrame", frame);
        set("ImageDescriptor", new StringBuilder(frame.capacity()));
    }

    /**
     * Only the two flags are cleared; the frame and descriptor stay until the next pass.
     */
    public static void reset() throws Exception {
        set("LicenceChecked", false);
        set("NativeWrapperInitialized", false);
    }

    private static void set(String name, Object value) throws Exception {
        Field field = RecognitionManager.class.getDeclaredField(name);
        field.setAccessible(true);
        // A null target works only because these fields are static.
        field.set(null, value);
    }

    /**
     * Runs the main looper until the condition holds, for answers that come from other threads.
     */
    public static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // A 20-second deadline, so a condition that never holds fails with "timed out" instead of
        // hanging.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            // Idling delivers what other threads posted to the main looper, and the sleep gives
            // those threads time to run.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
