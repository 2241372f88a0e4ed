/*
 * Exercises the marker store on an application context: saving with and without replacement,
 * lookups, deletion together with each marker's .dat file, and cleanup by end date. It also covers
 * evicting the oldest cloud markers. Markers are built by one helper around a shared cloud
 * database, and tests create empty .dat files to check that deletion removes them.
 */
package com.bradavan.ar.recognition.data;

import android.content.Context;

import com.bradavan.ar.recognition.RecognitionManager;
import com.bradavan.ar.recognition.data.models.Marker;
import com.bradavan.ar.recognition.data.models.MarkerDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class LocalRecognitionServiceTest {

    /**
     * 86,400,000 ms. The long operand makes the product long.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private final Context context = RuntimeEnvironment.getApplication();
    private final LocalRecognitionService store = new LocalRecognitionService(context);
    /**
     * Cloud database with id "db1", code "CLOUD" and the cloud flag set, shared by most markers
     * here.
     */
    private final MarkerDatabase cloud = new MarkerDatabase("db1", "CLOUD", "{}", true, new Date(), new Date());

    private Marker marker(String id, MarkerDatabase database, Date publishedTo) {
        // publishedTo is the end date that cleanup compares against; null means no end.
        return new Marker(id, false, "", "data " + id, null, publishedTo, true, new Date(), new Date(), database);
    }

    private File datFile(String id) throws Exception {
        // Created empty, because only whether the file exists matters to these tests.
        File f = new File(RecognitionManager.getAppDataPath(context) + "markers/" + id + ".dat");
        f.getParentFile().mkdirs();
        f.createNewFile();
        return f;
    }

    @Test
    public void markersAndDatabasesAreSavedReadAndDeleted() throws Exception {
        store.saveMarker(marker("m1", cloud, null), false);
        Marker read = store.getMarker("m1");
        assertEquals("data m1", read.getCustomData());
        assertEquals("CLOUD", read.getDatabase().getCode());
        assertTrue(read.getDatabase().getCloud());
        // Looked up by code alone, with an empty id.
        assertEquals("db1", store.getMarkerDatabase("", "CLOUD").getId());
        // a plain insert does not overwrite, a replace does
        store.saveMarker(new Marker("m1", false, "", "changed", null, null, true, new Date(), new Date(), cloud), false);
        assertEquals("data m1", store.getMarker("m1").getCustomData());
        store.saveMarker(new Marker("m1", false, "", "changed", null, null, true, new Date(), new Date(), cloud), true);
        assertEquals("changed", store.getMarker("m1").getCustomData());
        File file = datFile("m1");
        // Removes both the row and the matching .dat file, as the next two checks show.
        store.deleteMarkers(context, new String[]{"m1"}, false);
        assertNull(store.getMarker("m1"));
        assertFalse(file.exists());
        store.deleteMarkerDatabase("db1");
        // Looked up by id alone, with a null code.
        assertNull(store.getMarkerDatabase("db1", null));
    }

    @Test
    public void obsoleteMarkersAndUnknownFilesAreCleanedUp() throws Exception {
        // Ended two days ago, so cleanup must remove it.
        store.saveMarker(marker("expired", cloud, new Date(System.currentTimeMillis() - 2 * DAY)), false);
        store.saveMarker(marker("current", cloud, new Date(System.currentTimeMillis() + 2 * DAY)), false);
        store.saveMarker(marker("open", cloud, null), false);
        // In a zone where it is now 14:00, a marker that ended at 01:00 today is still kept.
        TimeZone zone = TimeZone.getDefault();
        // Sets the offset to 14 minus the UTC hour, so local time reads 14:00. For example, at 09
        // UTC the zone is GMT+5; at 00 UTC it is GMT+14; at 23 UTC it is GMT-9.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 14 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY))));
        Calendar today = Calendar.getInstance();
        // Only the hour changes, so the end falls at 01:00 of the current local day, which is
        // already past.
        today.set(Calendar.HOUR_OF_DAY, 1);
        store.saveMarker(marker("today", cloud, today.getTime()), false);
        // "unknown" has no stored marker, so its file counts as unknown data.
        File expired = datFile("expired"), current = datFile("current"), unknown = datFile("unknown");
        try {
            LocalRecognitionService.deleteObsoleteLocalData(context, true, false);
        } finally {
            // Restored in finally so later tests keep the original zone even if cleanup throws.
            TimeZone.setDefault(zone);
        }
        // An end earlier on the same day does not count as expired.
        assertNotNull(store.getMarker("today"));
        assertNull(store.getMarker("expired"));
        assertFalse(expired.exists());
        assertNotNull(store.getMarker("current"));
        assertNotNull(store.getMarker("open"));
        assertTrue(current.exists());
        // Files without a matching marker are removed as well.
        assertFalse(unknown.exists());
    }

    @Test
    public void oldestCloudMarkersAreEvictedButNeverTheSavedOne() throws Exception {
        // A marker in a non-cloud database, used to show that eviction leaves it alone.
        store.saveMarker(marker("local", new MarkerDatabase("db0", "LOCAL", "{}", false, new Date(), new Date()), null), false);
        for (String id : new String[]{"a", "b", "c"}) {
            store.saveMarker(marker(id, cloud, null), false);
            // The pause gives a, b and c distinct timestamps, so their age order is fixed.
            Thread.sleep(5);
        }
        // The count covers all four markers, but sync data lists only the three cloud ones.
        assertEquals(4, store.getLocalMarkersCount());
        assertEquals(3, store.getMarkersSyncRequestData().size());
        assertFalse(store.getMarkersSyncRequestData().containsKey("local"));
        // With 1 and "a", only b goes: a is excluded although it is the oldest, c is newer than b,
        // and the local marker is untouched.
        store.deleteOldestMarkers(1, "a", false, context);
        assertNotNull(store.getMarker("a"));
        assertNull(store.getMarker("b"));
        assertNotNull(store.getMarker("c"));
        assertNotNull(store.getMarker("local"));
    }
}
