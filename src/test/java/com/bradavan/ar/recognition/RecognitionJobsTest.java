/*
 * Runs each recognition job through the activity with the licence passed before the activity is
 * built. A helper writes a text into a camera frame and has the engine process it. The events
 * collected by EventsActivity show how the engine's reports reach the listener. Static state is
 * shared across the whole test: the licence flags, the current marker, tracking and the cache
 * size. tearDown therefore destroys the activity before resetting the licence.
 */
package com.bradavan.ar.recognition;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.bradavan.ar.recognition.data.LocalRecognitionService;
import com.bradavan.ar.recognition.data.models.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import static com.bradavan.ar.recognition.RecognitionOptions.RecognitionMode.CONTINUOUS_SCAN;
import static com.bradavan.ar.recognition.RecognitionOptions.RecognitionMode.TAP_TO_SCAN;
import static com.bradavan.ar.recognition.RecognitionOptions.RecognitionStorage.GLOBAL;
import static com.bradavan.ar.recognition.RecognitionOptions.RecognitionStorage.LOCAL;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The recognition jobs behind the licence, started from the activity as an app starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class RecognitionJobsTest {

    private ActivityController<EventsActivity> controller;
    private EventsActivity activity;

    @Before
    public void setUp() throws Exception {
        // Must come before setup(), because a refused licence would finish the activity during
        // creation.
        LicenceState.pass();
        controller = Robolectric.buildActivity(EventsActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        // Also destroys a controller replaced inside a test, since the field is reassigned there.
        controller.pause().stop().destroy();
        LicenceState.reset();
    }

    /** The camera's part: a frame to the engine, which reports what it sees to the manager. */
    private static void frame(String start) {
        // The buffer is zero-filled and the text takes only its first bytes. For example, "nothing
        // here" fills 12 of the 640 bytes and the other 628 stay zero.
        ByteBuffer frame = ByteBuffer.allocate(640);
        frame.put(start.getBytes());
        ARNativeWrapper.CopyNewFrame(frame, 0);
        ARNativeWrapper.ImageProcessing();
    }

    @Test
    public void bundledMarkersAreLoadedAtStartup() {
        Marker stored = new LocalRecognitionService(activity).getMarker("sample");
        assertEquals("{\"title\":\"Sample poster\"}", stored.getCustomData());
        assertEquals("LOCAL", stored.getDatabase().getCode());
        assertNotNull(ARNativeWrapper.GetMarkerByDatabaseId("sample"));
        assertTrue(new File(RecognitionManager.getAppDataPath(activity) + "markers3D/sample.obj").exists());
    }

    @Test
    public void startStopChangeOptionsAndCameraParametersFromPreferences() {
        // Stored under the package name followed by "camera_pref". The four values must match the
        // InitProjectionMatrix call below for the arrays to be equal.
        activity.getSharedPreferences(activity.getPackageName() + "camera_pref", 0).edit()
                .putFloat("camParam1", 500).putFloat("camParam2", 500).putFloat("camParam3", 320).putFloat("camParam4", 240).commit();
        activity.startRecognition(new RecognitionOptions(LOCAL, CONTINUOUS_SCAN, null));
        assertTrue(activity.isRecognitionActive());
        // Read before InitProjectionMatrix runs again, so it holds the matrix built from the
        // stored preferences.
        float[] fromPreferences = RecognitionActivity.getCurrentProjectionMatrix();
        ARNativeWrapper.InitProjectionMatrix(500, 500, 320, 240);
        // A delta of 0 demands exact equality, so both matrices must come from the same four
        // values.
        assertArrayEquals(ARNativeWrapper.ProjectionMatrix(), fromPreferences, 0);
        activity.changeRecognitionOptions(new RecognitionOptions(GLOBAL, CONTINUOUS_SCAN, null));
        activity.setMarkerCacheSize(7);
        // The setter writes the manager's static field, which is why it is read there.
        assertEquals(7, RecognitionManager.MarkerCacheSize);
        activity.stopRecognition();
        assertFalse(activity.isRecognitionActive());
    }

    @Test
    public void globalTapToScanTimesOut() throws Exception {
        activity.startRecognition(new RecognitionOptions(GLOBAL, TAP_TO_SCAN, null));
        // Idles the main looper for up to 20 seconds until the timeout reports markerNotFound. No
        // frame is supplied, so no marker can be found.
        LicenceState.await(() -> activity.events.contains("markerNotFound"));
        assertFalse(activity.isRecognitionActive());
    }

    @Test
    public void engineEventsReachTheListener() {
        activity.startRecognition(new RecognitionOptions(LOCAL, CONTINUOUS_SCAN, null));
        // This text is what the engine is expected to recognise as the bundled "sample" marker.
        frame("SAMPLE-MARKER-DESCRIPTOR");
        assertEquals("{\"title\":\"Sample poster\"}", activity.found.getCustomData());
        assertEquals("{\"owner\":\"sample\"}", activity.found.getDatabase().getCustomData());
        assertTrue(activity.found.isArLogoEnabled());
        assertTrue(RecognitionActivity.isTracking());
        assertSame(activity.found, RecognitionActivity.getCurrentMarker());
        // Calling the handlers directly shows that they reach the listener just as engine reports
        // do. localMarkerFound adds a second "markerFound sample".
        activity.manager().localMarkerFound("sample");
        activity.manager().markerEngineToUpdate("sample");
        activity.manager().ARLogoFound("sample", 3);
        // A frame without the marker ends tracking and produces markerTrackingLost.
        frame("nothing here");
        assertFalse(RecognitionActivity.isTracking());
        // Compares the whole sequence in order, so any extra or missing event fails the test.
        assertEquals(Arrays.asList("markerFound sample", "markerFound sample", "markerEngineToUpdate sample", "ARLogoFound sample 3", "markerTrackingLost sample"), activity.events);
    }

    @Test
    public void aReopenedScreenHearsTheEngine() {
        // Closes the first screen the way an app would before the second one opens.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(EventsActivity.class).setup();
        EventsActivity reopened = controller.get();
        reopened.startRecognition(new RecognitionOptions(LOCAL, CONTINUOUS_SCAN, null));
        frame("SAMPLE-MARKER-DESCRIPTOR");
        assertEquals("sample", reopened.found.getId());
        // The closed activity got nothing, so events reach only the reopened one.
        assertTrue(activity.events.isEmpty());
    }

    @Test
    public void globalSearchOfflineAsksForAConnection() {
        activity.startRecognition(new RecognitionOptions(GLOBAL, CONTINUOUS_SCAN, null));
        // The Robolectric connectivity service starts with an active network.
        assertTrue(activity.isConnectionAvailable(activity));
        // Removing the active network makes the next global search find no connection.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(activity.isConnectionAvailable(activity));
        frame("nothing here");
        // The list holds exactly one entry, so starting recognition produced no event and the
        // frame produced only the connection request.
        assertEquals(Arrays.asList("internetConnectionNeeded"), activity.events);
    }

    @Test
    public void markersFolderSyncAndDisabledRecognition() throws Exception {
        RecognitionFragment fragment = activity._recognitionFragment;
        // The marker id comes from the file name: "folder.dat" is expected to be found as
        // "folder".
        FileOutputStream out = new FileOutputStream(fragment.GetAppPath() + "markers/folder.dat");
        out.write("FOLDER-MARKER".getBytes());
        out.close();
        RecognitionManager.syncMarkersWithFolder();
        activity.startRecognition(new RecognitionOptions(LOCAL, CONTINUOUS_SCAN, null));
        fragment.DisableRecognition();
        assertFalse(fragment.IsRecognitionEnabled());
        // While recognition is disabled, a matching frame must not start tracking.
        frame("FOLDER-MARKER");
        assertFalse(RecognitionActivity.isTracking());
        fragment.EnableRecognition();
        // The same frame after EnableRecognition is recognised.
        frame("FOLDER-MARKER");
        assertEquals("folder", RecognitionActivity.getCurrentMarker().getId());
    }

    @Test
    public void assetFoldersAreCopied() {
        // The destination that both copy helpers are expected to fill under external storage.
        File data = new File(Environment.getExternalStorageDirectory(), "Android/data/" + activity.getPackageName());
        Commons.copyFolderFromAssets("markers3D", activity);
        assertTrue(new File(data, "markers3D/sample.obj").exists());
        // The recursive variant is used for "models"; its model.txt must arrive under the same
        // data folder.
        Commons.copyFolderRecursivelyFromAssets("models", activity);
        assertTrue(new File(data, "models/model.txt").exists());
    }
}
