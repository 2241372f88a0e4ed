/*
 * Exercises the cloud side of recognition against a local HttpServer from
 * CloudServiceStandIn.start, serving the src/test/cloud directory. setUp points
 * CloudRecognitionService.ServiceUrl at the server's port and deletes m1, m2 and m3 from the
 * engine. tearDown stops the server and restores the URL, the cache size of 25 and the licence
 * state. Tests build state through LocalRecognitionService and ARNativeWrapper, start work through
 * EventsActivity or RecognitionDataProvider, and wait for the asynchronous result with
 * LicenceState.await. Data and Progress record what they receive, and two private nested classes
 * of RecognitionDataProvider are reached by reflection.
 */
package com.bradavan.ar.recognition;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.bradavan.ar.recognition.RecognitionOptions.RecognitionMode;
import com.bradavan.ar.recognition.cloud.CloudServiceStandIn;
import com.bradavan.ar.recognition.data.CloudRecognitionInfo;
import com.bradavan.ar.recognition.data.CloudRecognitionService;
import com.bradavan.ar.recognition.data.IMarkerProgressListener;
import com.bradavan.ar.recognition.data.IRecognitionDataProviderListener;
import com.bradavan.ar.recognition.data.ISyncMarkerCallback;
import com.bradavan.ar.recognition.data.LocalRecognitionService;
import com.bradavan.ar.recognition.data.RecognitionDataProvider;
import com.bradavan.ar.recognition.data.models.CloudResponse;
import com.bradavan.ar.recognition.data.models.Marker;
import com.bradavan.ar.recognition.data.models.MarkerDatabase;
import com.bradavan.ar.recognition.data.models.MarkerSyncResponse;
import com.bradavan.commons.Convert;
import com.bradavan.net.InternetConnection;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cloud jobs R5, R6, R7 and R11 to R13, against the service stand-in serving src/test/cloud.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {

    /**
     * Keeps the last similar ids and counts getMarkerCallback calls. The connection check goes
     * through InternetConnection, so changes to the shadow network take effect.
     */
    static class Data implements IRecognitionDataProviderListener {
        String[] similar;
        int markers;

        public void getMarkerCallback(Marker marker) { markers++; }

        public void getCameraParamCallback(double[] params) {}

        public void findSimilarMarkerCallback(String[] markerIds) { similar = markerIds; }

        public void findMarkerCallback(Marker marker) {}

        public boolean isConnectionAvailable(Context context) { return InternetConnection.isInternetAvailable(context); }
    }

    /**
     * Records progress steps, errors and completion in one log. ok stays null until onComplete,
     * which is what the tests wait on.
     */
    static class Progress implements IMarkerProgressListener {
        final StringBuilder log = new StringBuilder();
        boolean cancel;
        Boolean ok;

        /**
         * Each step appends the progress as a double and the marker id, with "null" when there is
         * no marker. Two steps and a null completion message give "0.0m1 50.0m2 null".
         */
        public void onProgressChange(double progress, Marker marker) { log.append(progress).append(marker == null ? null : marker.getMarkerId()).append(' '); }

        /**
         * The cancel field is copied into the Ref on every error, so a true field asks for
         * cancellation.
         */
        public void onProgressError(String errorMessage, Ref<Boolean> cancel) { log.append("error "); cancel.Value = this.cancel; }

        public void onComplete(boolean success, String errorMessage) { log.append(errorMessage); ok = success; }
    }

    /**
     * Parsed as UTC; the update date the service hands back for synced markers.
     */
    private static final Date SERVICE_DATE = Convert.JSONDateToJavaDate("2024-01-01T00:00:00.000Z");
    private HttpServer _server;
    /**
     * JUnit makes a new test instance for each method, so these are built afresh for every test.
     */
    private Context _context = RuntimeEnvironment.getApplication();
    private LocalRecognitionService _store = new LocalRecognitionService(_context);
    private ConnectivityManager _connectivity = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick one; the actual port is read back from its address.
        _server = CloudServiceStandIn.start(new File("src/test/cloud"), 0);
        CloudRecognitionService.ServiceUrl = "http://127.0.0.1:" + _server.getAddress().getPort();
        // Clears the engine's copies of these ids, so markers left by an earlier test are not
        // found locally.
        for (String id : new String[]{"m1", "m2", "m3"})
            ARNativeWrapper.DeleteLocalMarker(id, true);
    }

    @After
    public void tearDown() throws Exception {
        _server.stop(0);
        CloudRecognitionService.ServiceUrl = null;
        // Tests change the static cache size, so it is put back to 25 here.
        RecognitionManager.MarkerCacheSize = 25;
        LicenceState.reset();
    }

    /**
     * Storage is GLOBAL, and the cloud info names the database "shop".
     */
    private EventsActivity start(RecognitionMode mode) throws Exception {
        LicenceState.pass();
        EventsActivity app = Robolectric.buildActivity(EventsActivity.class).create().get();
        app.startRecognition(new RecognitionOptions(RecognitionOptions.RecognitionStorage.GLOBAL, mode, new CloudRecognitionInfo(new String[]{"shop"})));
        return app;
    }

    /**
     * A stored copy that needs a sync: cache disabled, updated in 1970.
     */
    private static Marker local(String id, Date publishedTo) {
        // needToSync is true through the disabled cache. Custom data "old" lets tests see "new"
        // after a sync. The database is db1 with code "shop" and the cloud flag set.
        return new Marker(id, false, "", "old", null, publishedTo, false, new Date(0), new Date(), new MarkerDatabase("db1", "shop", null, true, null, null));
    }

    private RecognitionDataProvider provider(String... databases) {
        // Each provider gets device id "device" and its own Data listener.
        return new RecognitionDataProvider(_context, new CloudRecognitionInfo(databases), new Data(), "device");
    }

    private static void frame(String bytes) {
        // Hands the text's bytes to the engine as the current frame.
        ARNativeWrapper.CopyNewFrame(ByteBuffer.wrap(bytes.getBytes()), 0);
    }

    private byte[] descriptorFile(String id) throws Exception {
        // Descriptor files live under the app data path in markers/<id>.dat.
        return Files.readAllBytes(new File(RecognitionManager.getAppDataPath(_context) + "markers/" + id + ".dat").toPath());
    }

    @Test
    public void seenMarkerNeedingSyncComesFromTheCloud() throws Exception {
        EventsActivity app = start(RecognitionMode.CONTINUOUS_SCAN);
        RecognitionManager manager = app.manager();
        for (String id : new String[]{"m1", "m3", "gone"}) {
            // Each id is stored both in the local store and in the engine.
            _store.saveMarker(local(id, null), false);
            ARNativeWrapper.SaveLocalMarker(id, "");
        }
        // m1 is found locally but needs a sync; the service's copy carries custom data "new" and
        // SERVICE_DATE.
        manager.localMarkerFound("m1");
        LicenceState.await(() -> app.found != null);
        assertEquals("new", app.found.getCustomData());
        assertEquals(SERVICE_DATE, _store.getMarker("m1").getUpdateDate());
        // unpublished, then missing on the service
        for (String id : new String[]{"m3", "gone"}) {
            manager.localMarkerFound(id);
            // Both are removed from the store and from the engine.
            LicenceState.await(() -> _store.getMarker(id) == null);
            assertNull(ARNativeWrapper.GetMarkerByDatabaseId(id));
        }
        // Neither removed marker replaced m1 as the last one reported.
        assertEquals("m1", app.found.getId());
    }

    @Test
    public void cloudSearchFindsSavesTrimsAndRecognises() throws Exception {
        EventsActivity app = start(RecognitionMode.CONTINUOUS_SCAN);
        _store.saveMarker(local("old", null), false);
        // The cache size equals the current count, so saving m1 forces a trim.
        app.setMarkerCacheSize(_store.getLocalMarkersCount());
        frame("M1 seen");
        ARNativeWrapper.ImageProcessing();
        ARNativeWrapper.ImageProcessing();
        // Two processing passes over the same frame start only one cloud search.
        assertEquals(1, Collections.frequency(app.events, "executingCloudSearch"));
        LicenceState.await(() -> ARNativeWrapper.GetMarkerByDatabaseId("m1") != null);
        // After m1 is saved, the count is back at the cache size with m1 kept.
        assertEquals(RecognitionManager.MarkerCacheSize, _store.getLocalMarkersCount());
        assertNotNull(_store.getMarker("m1"));
        // A third pass recognises m1 from its local copy.
        ARNativeWrapper.ImageProcessing();
        assertEquals("m1", app.found.getId());
    }

    @Test
    public void cloudMissStopsTapToScanOnTheMainTimer() throws Exception {
        EventsActivity app = start(RecognitionMode.TAP_TO_SCAN);
        long started = System.currentTimeMillis();
        frame("no marker");
        ARNativeWrapper.ImageProcessing();
        LicenceState.await(() -> app.events.contains("cloudMarkerNotFound"));
        // the main timer fires after 10 s, the server timer after 15 s
        while (!app.events.contains("markerNotFound") && System.currentTimeMillis() - started < 14000)
            Thread.sleep(50);
        assertTrue(app.events.contains("markerNotFound"));
        // The main timer's markerNotFound must also have stopped recognition.
        assertFalse(app.isRecognitionActive());
    }

    @Test
    public void cameraParamsComeFromTheService() throws Exception {
        // Set before start, so the check below sees values taken from the service.
        ARNativeWrapper.InitProjectionMatrix(60, 48);
        EventsActivity app = start(RecognitionMode.CONTINUOUS_SCAN);
        // Camera parameters are stored in preferences named after the package plus "camera_pref".
        SharedPreferences pref = app.getSharedPreferences(app.getPackageName() + "camera_pref", 0);
        // Waits until the fourth parameter has been written.
        LicenceState.await(() -> pref.contains("camParam4"));
        // the engine stand-in decrypts the payload to zeros
        assertEquals(0f, pref.getFloat("camParam1", -1), 0);
        assertEquals(0f, ARNativeWrapper.ProjectionMatrix()[0], 0);
        pref.edit().clear().commit();
        ShadowBuild.setModel("uncalibrated");
        app.startRecognition(new RecognitionOptions(RecognitionOptions.RecognitionStorage.GLOBAL, RecognitionMode.CONTINUOUS_SCAN, null));
        // After clearing, switching the device model and starting without cloud info, the request
        // only logs under GetCameraParams.
        LicenceState.await(() -> !ShadowLog.getLogsForTag("GetCameraParams").isEmpty());
        // Nothing is stored in that case.
        assertFalse(pref.contains("camParam1"));
    }

    @Test
    public void syncLocalMarkers() throws Exception {
        RecognitionDataProvider provider = provider("shop");
        for (String id : new String[]{"m1", "m3", "gone"})
            provider.saveLocalMarker(local(id, null), false, true);
        Progress first = new Progress(), second = new Progress();
        provider.executeSyncLocalMarkers(false, first);
        // Issued while the first sync is running, this call records nothing at all.
        provider.executeSyncLocalMarkers(false, second);
        LicenceState.await(() -> first.ok != null);
        // m1 is reported at 0.0 and m2 at 50.0, then completion with a null message.
        assertEquals("0.0m1 50.0m2 null", first.log.toString());
        assertEquals("", second.log.toString());
        assertNull(_store.getMarker("m3"));
        assertNull(_store.getMarker("gone"));
        assertEquals(SERVICE_DATE, _store.getMarker("m1").getUpdateDate());
        // m2's descriptor file holds exactly the bytes "M2".
        assertArrayEquals("M2".getBytes(), descriptorFile("m2"));
    }

    @Test
    public void syncLocalMarkersOfflineTooManyAndCancelled() throws Exception {
        RecognitionDataProvider provider = provider("other", "shop");
        _store.saveMarker(local("expired", new Date(0)), false);
        NetworkInfo online = _connectivity.getActiveNetworkInfo();
        // A null active network makes isConnectionAvailable false.
        shadowOf(_connectivity).setActiveNetworkInfo(null);
        Progress offline = new Progress();
        provider.executeSyncLocalMarkers(false, offline);
        assertEquals("SyncLocalMarkers: Connection not available!", offline.log.toString());
        // The expired local marker is deleted even though the sync stops for lack of a connection.
        assertNull(_store.getMarker("expired"));
        shadowOf(_connectivity).setActiveNetworkInfo(online);
        // A cache size of 0 makes any sync answer too large.
        RecognitionManager.MarkerCacheSize = 0;
        Progress tooMany = new Progress();
        provider.executeSyncLocalMarkers(false, tooMany);
        assertEquals("SyncLocalMarkers: Too many markers to sync!", tooMany.log.toString());
        RecognitionManager.MarkerCacheSize = 25;
        // "broken" comes first and fails to read; m1 and m2 would follow
        Progress cancelled = new Progress();
        // Cancelling at the first error ends the sync with that error message, before m1 is saved.
        cancelled.cancel = true;
        provider.executeSyncLocalMarkers(false, cancelled);
        LicenceState.await(() -> cancelled.ok != null);
        assertEquals("error [syncLocalMarkers] downloadMarkerError: cancelled execution of download task!", cancelled.log.toString());
        assertNull(_store.getMarker("m1"));
        // an answer with deletions only completes the sync
        _store.saveMarker(local("gone", null), false);
        Progress deletions = new Progress();
        // The first declared constructor of the nested SyncLocalMarkers takes the provider as
        // enclosing instance, then a flag and the listener.
        Constructor<?> sync = Class.forName(RecognitionDataProvider.class.getName() + "$SyncLocalMarkers").getDeclaredConstructors()[0];
        sync.setAccessible(true);
        Object answer = sync.newInstance(provider, false, deletions);
        Method onResponse = answer.getClass().getDeclaredMethod("onResponse", CloudResponse.class);
        onResponse.setAccessible(true);
        // The download and update lists are null and only "gone" is deleted.
        onResponse.invoke(answer, new CloudResponse(true, new MarkerSyncResponse(null, null, new String[]{"gone"}), null));
        assertEquals(Boolean.TRUE, deletions.ok);
        assertNull(_store.getMarker("gone"));
    }

    @Test
    public void syncMarkersChecksTheLicenceFirst() throws Exception {
        _store.saveMarker(local("gone", null), false);
        Progress progress = new Progress();
        // The call throws before deleting anything, so "gone" is still stored.
        assertThrows(Exception.class, () -> RecognitionDataProvider.SyncMarkers(_context, new String[]{"m1", "m2"}, new String[]{"gone"}, progress));
        assertNotNull(_store.getMarker("gone"));
        // behind the check, as SyncMarkers goes on
        RecognitionDataProvider provider = new RecognitionDataProvider(_context, new CloudRecognitionInfo(new String[0]), null, RecognitionManager.getDeviceId(_context));
        // Does by hand the deletion SyncMarkers would make.
        _store.deleteMarkers(_context, new String[]{"gone"}, false);
        Constructor<?> chain = Class.forName(RecognitionDataProvider.class.getName() + "$SyncMarkersProcessMarkers").getDeclaredConstructors()[0];
        chain.setAccessible(true);
        // a success without a marker is skipped
        Object first = chain.newInstance(false, progress, Arrays.asList("nowhere", "m2"), 0, 2, provider);
        Method execute = first.getClass().getDeclaredMethod("execute");
        execute.setAccessible(true);
        execute.invoke(first);
        LicenceState.await(() -> progress.ok != null);
        // Skipping "nowhere" still counts as a step, so m2 is reported at 50.0.
        assertEquals("0.0null 50.0m2 null", progress.log.toString());
        assertNull(_store.getMarker("gone"));
        assertArrayEquals("M2".getBytes(), descriptorFile("m2"));
    }

    @Test
    public void syncOneMarkerAndFindSimilar() throws Exception {
        Data data = new Data();
        RecognitionDataProvider provider = new RecognitionDataProvider(_context, new CloudRecognitionInfo(new String[]{"shop"}), data, "device");
        List<String> answers = new ArrayList<String>();
        ISyncMarkerCallback callback = new ISyncMarkerCallback() {
            public void onSyncMarkerSuccess(Marker marker) { answers.add(marker.getMarkerId()); }

            public void onSyncMarkerError(String errorMessage) { answers.add(errorMessage); }
        };
        // m2 succeeds, "nowhere" is answered without a marker, and "broken" fails to read. Each
        // turn waits for one new answer.
        for (String id : new String[]{"m2", "nowhere", "broken"}) {
            int count = answers.size();
            provider.executeSyncMarker(id, callback);
            LicenceState.await(() -> answers.size() > count);
        }
        shadowOf(_connectivity).setActiveNetworkInfo(null);
        // Offline, the error is recorded before the call returns, since no wait follows.
        provider.executeSyncMarker("m2", callback);
        assertEquals(Arrays.asList("m2", "SyncMarker Error: Response dont't have a marker!", "SyncMarker Error: No value for id", "SyncMarker Error: Connection not available!"), answers);
        assertNotNull(_store.getMarker("m2"));
        // The synced m2 is kept both in the store and in the engine.
        assertNotNull(ARNativeWrapper.GetMarkerByDatabaseId("m2"));
        // the second request for the same marker is answered once, from the cache
        provider.executeGetMarker("m2", false);
        provider.executeGetMarker("m2", false);
        // The count is read without waiting, so both calls must have reported by the time they
        // return.
        assertEquals(2, data.markers);
        // The text is the Base64 of "M1 seen" without line breaks, the same bytes used as a frame
        // in cloudSearchFindsSavesTrimsAndRecognises.
        provider.executeFindSimilarMarkerRequest(new StringBuilder(Base64.encodeToString("M1 seen".getBytes(), Base64.NO_WRAP)));
        LicenceState.await(() -> data.similar != null);
        // The service answers with m1 alone.
        assertArrayEquals(new String[]{"m1"}, data.similar);
    }
}
