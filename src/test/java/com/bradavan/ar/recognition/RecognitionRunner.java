package com.bradavan.ar.recognition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts RecognitionActivity in Robolectric, doing the host's part only, and prints what the
 * activity did. Kept out of the default test run; the README names the command.
 */
@RunWith(RobolectricTestRunner.class)
public class RecognitionRunner {

    @Test
    public void run() {
        // Runs without LicenceState.pass(), so with the refusing engine the output shows the
        // engine not initialised and the activity finishing.
        RecognitionActivity activity = Robolectric.buildActivity(RecognitionActivity.class).setup().get();
        System.out.println("RecognitionActivity started");
        System.out.println("  fragment from the layout: " + activity._recognitionFragment);
        System.out.println("  engine initialised (licence accepted): " + RecognitionManager.NativeWrapperInitialized);
        System.out.println("  activity finishing: " + activity.isFinishing());
    }
}
