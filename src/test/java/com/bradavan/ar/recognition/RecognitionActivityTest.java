/*
 * Checks what the activity does with the licence. Without LicenceState.pass, creating the activity
 * leaves it finishing and the engine uninitialised. With the licence passed, closeWithAlert shows
 * the invalid-licence dialog, and pressing its OK button finishes the activity.
 */
package com.bradavan.ar.recognition;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.bradavan.ar.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecognitionActivityTest {

    /**
     * Clears the static licence flags so the next test starts with the licence unchecked.
     */
    @After
    public void tearDown() throws Exception {
        LicenceState.reset();
    }

    @Test
    public void refusedLicenceFinishesTheActivity() {
        // Only create() is run, and the refusal is visible that early: the fragment already exists
        // but the activity is finishing.
        RecognitionActivity activity = Robolectric.buildActivity(RecognitionActivity.class).create().get();
        assertNotNull(activity._recognitionFragment);
        assertTrue(activity.isFinishing());
        assertFalse(RecognitionManager.NativeWrapperInitialized);
    }

    @Test
    public void licenceAlertFinishesOnOk() throws Exception {
        LicenceState.pass();
        RecognitionActivity activity = Robolectric.buildActivity(RecognitionActivity.class).create().get();
        // The passed licence lets create() complete without finishing, so the later finish can
        // only come from the dialog.
        assertFalse(activity.isFinishing());
        activity._recognitionFragment._recognitionManager.closeWithAlert();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ShadowAlertDialog shadow = shadowOf(dialog);
        assertEquals(activity.getString(R.string.invalid_licence_title), shadow.getTitle().toString());
        assertEquals(activity.getString(R.string.invalid_licence_message), shadow.getMessage().toString());
        // Clicks the positive button as a user would.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs any work the click posted to the main thread before the finish is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
