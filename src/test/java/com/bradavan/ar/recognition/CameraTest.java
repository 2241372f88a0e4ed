/*
 * Drives RecognitionActivity's camera handling on a Robolectric shadow camera in one long
 * scenario. It covers opening a back camera with set device parameters, focus modes and
 * tap-to-focus, recognition on filled preview buffers, torch switching, and release on pause. The
 * frame helper consumes the buffers in the order the manager queued them, counted by frames, so
 * the count must go back to 0 whenever a new camera is opened. LicenceState.pass is called before
 * the activity starts, and reset runs after the test.
 */
package com.bradavan.ar.recognition;

import android.graphics.Rect;
import android.hardware.Camera;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import static android.hardware.Camera.Parameters.*;
import static com.bradavan.ar.recognition.RecognitionOptions.RecognitionMode.CONTINUOUS_SCAN;
import static com.bradavan.ar.recognition.RecognitionOptions.RecognitionStorage.LOCAL;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    private RecognitionManager manager;
    private ShadowCamera camera;
    /**
     * Index of the next queued callback buffer; it is advanced by frame and set back to 0 after a
     * resume opens a new camera.
     */
    private int frames;

    @After
    public void tearDown() throws Exception {
        LicenceState.reset();
    }

    /** The camera fills its next queued buffer and calls back. */
    private void frame(int luma, String start) {
        // Throws if the manager has not queued that many buffers.
        byte[] data = camera.getAddedCallbackBuffers().get(frames++);
        // The whole buffer is set to luma, then its start is overwritten with start's bytes. With
        // "" only the fill remains, so frame(100, "") is a uniform frame of value 100.
        Arrays.fill(data, (byte) luma);
        System.arraycopy(start.getBytes(), 0, data, 0, start.length());
        camera.invokePreviewCallback(data);
    }

    private Camera.Parameters params() {
        return manager._camera.getParameters();
    }

    /** A cancelled timer refuses new tasks. */
    private static boolean cancelled(Timer timer) {
        // Scheduling on a cancelled Timer throws IllegalStateException. On a live timer, an empty
        // task is queued instead.
        try {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 0);
            return false;
        } catch (IllegalStateException e) {
            return true;
        }
    }

    @Test
    public void backCameraFollowsTheFragment() throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        // Camera 0 faces back, with its sensor turned 90 degrees, which getCameraOrientation later
        // reports.
        ShadowCamera.addCameraInfo(0, info);
        Camera.Parameters device = Camera.open(0).getParameters();
        // Continuous picture focus is left out of the supported modes.
        shadowOf(device).setSupportedFocusModes("auto", "macro", "infinity", "continuous-video");
        device.set("flash-mode-values", "off,on,auto,torch");
        // A device's current modes are parsed strings, never the constants themselves.
        device.set("flash-mode", new String(FLASH_MODE_OFF));
        // The device starts in night scene mode with daylight white balance. The asserts after
        // resume expect effect none, antibanding off, scene auto and white balance auto.
        device.set("effect-values", "none,mono");
        device.set("antibanding-values", "auto,off");
        device.set("scene-mode-values", "night,auto");
        device.set("scene-mode", "night");
        device.set("whitebalance-values", "daylight,auto");
        device.set("whitebalance", "daylight");

        LicenceState.pass();
        ActivityController<RecognitionActivity> controller = Robolectric.buildActivity(RecognitionActivity.class).create().start();
        RecognitionActivity activity = controller.get();
        RecognitionFragment fragment = activity._recognitionFragment;
        manager = fragment._recognitionManager;
        activity.setFocusMode(CameraManager.FOCUS_MODE_CENTER_W_TAP);
        // No camera is open before resume, so the mode reads back as an empty string.
        assertEquals("", activity.getFocusMode());

        controller.resume();
        camera = shadowOf(manager._camera);
        assertTrue(camera.isPreviewing());
        // The preview must open at 640x480.
        assertEquals("640x480", params().get("preview-size"));
        // Center-with-tap is reported as the auto focus mode.
        assertEquals(FOCUS_MODE_AUTO, activity.getFocusMode());
        assertEquals(EFFECT_NONE, params().getColorEffect());
        assertEquals(ANTIBANDING_OFF, params().getAntibanding());
        assertEquals(SCENE_MODE_AUTO, params().getSceneMode());
        assertEquals(WHITE_BALANCE_AUTO, params().getWhiteBalance());
        assertEquals(90, fragment.getCameraOrientation());
        // Choosing the center mode again replaces its focus timer.
        Timer timer = manager._focusTimer;
        activity.setFocusMode(CameraManager.FOCUS_MODE_CENTER_W_TAP);
        // The previous timer must have been cancelled when the same mode was chosen again.
        assertTrue(cancelled(timer));

        // Tap at the top left corner, with the sensor turned by 90 degrees.
        fragment._fragmentView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // The tap becomes a 300-unit square in the -1000 to 1000 focus space, at x -1000 to -700
        // and y 700 to 1000.
        assertEquals(new Rect(-1000, 700, -700, 1000), params().getFocusAreas().get(0).rect);

        activity.startRecognition(new RecognitionOptions(LOCAL, CONTINUOUS_SCAN, null));
        // Waits for the manager's _checkfocus flag before feeding frames.
        LicenceState.await(() -> manager._checkfocus);
        // A frame starting with this text is recognised as the marker "sample".
        frame(0, "SAMPLE-MARKER-DESCRIPTOR");
        assertEquals("sample", RecognitionActivity.getCurrentMarker().getId());
        // A frame with a tracked marker updates the model-view matrix, drawn with the camera.
        assertEquals(1f, RecognitionActivity.getCurrentModelViewMatrix()[15], 0);
        // Renders a 640 by 480 camera frame while a marker is tracked.
        RecognitionActivity.renderCamera(640, 480, 0);
        // While a marker is tracked, focus switches to continuous video; a frame without the text
        // ends tracking and returns to auto.
        assertEquals(FOCUS_MODE_CONTINUOUS_VIDEO, activity.getFocusMode());
        frame(0, "");
        assertFalse(RecognitionActivity.isTracking());
        assertEquals(FOCUS_MODE_AUTO, activity.getFocusMode());

        // A scene change, then 8 steady frames focus at the center.
        LicenceState.await(() -> manager._checkfocus);
        // After the dark frames, eight steady frames at 100 leave the focus area at the tap square
        // (left -1000).
        for (int i = 0; i < 8; i++)
            frame(100, "");
        assertEquals(-1000, params().getFocusAreas().get(0).rect.left);
        // The ninth steady frame moves focus to the centre square of plus and minus 150 and
        // requests autofocus.
        frame(100, "");
        assertEquals(new Rect(-150, -150, 150, 150), params().getFocusAreas().get(0).rect);
        assertTrue(camera.hasRequestedAutoFocus());

        // Each plain mode is accepted and read back; after them no focus timer is left running.
        for (String mode : new String[]{FOCUS_MODE_MACRO, FOCUS_MODE_INFINITY, FOCUS_MODE_CONTINUOUS_VIDEO, FOCUS_MODE_AUTO}) {
            activity.setFocusMode(mode);
            assertEquals(mode, activity.getFocusMode());
        }
        assertTrue(cancelled(manager._focusTimer));

        // The torch starts off, so disabling it reports false and enabling it reports true.
        assertFalse(activity.disableTorch());
        assertTrue(activity.enableTorch());
        assertEquals(FLASH_MODE_TORCH, params().getFlashMode());
        // A new String object makes the second enable compare by value, and it must still report
        // false.
        params().set("flash-mode", new String(FLASH_MODE_TORCH));
        assertFalse(activity.enableTorch());
        assertTrue(activity.disableTorch());
        assertEquals(FLASH_MODE_OFF, params().getFlashMode());

        // After an odd number of frames, the first frame after a resume reaches the engine. A
        // device listing no color effects or antibanding still previews.
        params().remove("effect-values");
        params().remove("antibanding-values");
        activity.setFocusMode(CameraManager.FOCUS_MODE_CENTER);
        // Pause and resume open a new camera, so the shadow is taken again and the buffer count
        // restarts.
        controller.pause().resume();
        camera = shadowOf(manager._camera);
        frames = 0;
        frame(0, "SAMPLE-MARKER-DESCRIPTOR");
        assertTrue(RecognitionActivity.isTracking());

        controller.pause();
        // Pause releases the camera, clears the field and cancels the focus timer.
        assertTrue(camera.isReleased());
        assertNull(manager._camera);
        assertTrue(cancelled(manager._focusTimer));
    }
}
