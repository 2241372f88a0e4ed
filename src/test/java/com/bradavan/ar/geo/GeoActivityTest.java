/*
 * Tests GeoActivity under Robolectric through a Host subclass that logs each callback as a string
 * in events. The helpers push simulated sensor readings and location fixes through Robolectric's
 * shadow sensor and location managers, then idle the main looper so posted work runs before the
 * assertions. The tests check several things: listener registration and release, the views stacked
 * in geo_container, the switch between map and camera as the device tilts, marker selection
 * mirrored between the AR view and the map, and lifecycle teardown. Each test builds its own
 * activity through start, which grants fine location permission first.
 */
package com.bradavan.ar.geo;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static android.view.View.*;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bradavan.geo.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Robolectric supplies the Android framework classes and their shadows on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class GeoActivityTest {

    /** The host app: records what the geo part reports. */
    public static class Host extends GeoActivity {
        /**
         * Event strings are kept in arrival order. Tests compare exact text such as "fix 1.0" (the
         * latitude printed as a double), so the formats in these overrides must stay as they are.
         */
        final List<String> events = new ArrayList<String>();
        /**
         * Set in onMapReady; tests read markers and the camera target from it, so it is null until
         * the map is ready.
         */
        GoogleMap map;

        @Override public void sensorsMissing(List<String> sensors) { events.add("missing " + sensors); }
        @Override public void onCompassAccuracyChanged(int accuracy) { events.add("accuracy " + accuracy); }
        @Override public void onGeolocationChanged(Location location) { events.add("fix " + location.getLatitude()); }
        @Override public void onGeoBringInterfaceOnTop() { events.add("on top"); }
        @Override public void onGeoElementClicked(GeoElement element) { events.add("clicked " + element.getName()); }
        @Override public void onMapOrCameraClicked() { events.add("deselected"); }
        @Override public void onMapReady(GoogleMap map) { this.map = map; events.add("map ready"); }

        /**
         * Throws IndexOutOfBoundsException if no event has been recorded yet.
         */
        String last() { return events.get(events.size() - 1); }
    }

    // Accelerometer then magnetometer readings: lying screen-up, upright facing north, facing east.
    static final float[] FLAT = {0, 0, 9.8f, 0, 20, -40}, NORTH = {0, 9.8f, 0, 0, -40, -20}, EAST = {0, 9.8f, 0, -20, -40, 0};

    /**
     * The shadow of the application's sensor manager; tests read its listeners and send events
     * through it.
     */
    static ShadowSensorManager sensors() {
        return shadowOf((SensorManager) getApplication().getSystemService(Context.SENSOR_SERVICE));
    }

    static ShadowLocationManager locations() {
        return shadowOf((LocationManager) getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * Runs everything queued on the main looper. Without it, posted work such as location
     * callbacks or a dialog click's effects would not yet have happened when the asserts run.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Permission is granted before setup, which runs create, start, resume and visible. The
     * activity can then register for locations while it starts.
     */
    static ActivityController<Host> start() {
        shadowOf(getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return Robolectric.buildActivity(Host.class).setup();
    }

    /**
     * Returns the first direct child of geo_container that has the given type, or null; nested
     * views are not searched.
     */
    static <T extends View> T view(Host host, Class<T> type) {
        ViewGroup container = host.findViewById(R.id.geo_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            if (type.isInstance(container.getChildAt(i))) return type.cast(container.getChildAt(i));
        }
        return null;
    }

    /**
     * Always tagged with the GPS provider, whichever provider the test is about.
     */
    static Location at(double latitude, double longitude) {
        Location location = new Location(GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    static void fix(double latitude, double longitude) {
        // Delivers the fix to the registered location listeners, then idles so any work they post
        // has run.
        locations().simulateLocation(at(latitude, longitude));
        idle();
    }

    /**
     * r holds six floats: accelerometer x, y, z, then magnetometer x, y, z. A zero gyroscope
     * reading is sent after them, then the looper is idled.
     */
    static void pose(float[] r) {
        send(Sensor.TYPE_ACCELEROMETER, r[0], r[1], r[2]);
        send(Sensor.TYPE_MAGNETIC_FIELD, r[3], r[4], r[5]);
        send(Sensor.TYPE_GYROSCOPE, 0, 0, 0);
        idle();
    }

    static void send(int type, float... values) {
        // Every event carries timestamp 1 and a new ShadowSensor of the given type.
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(type)).setValues(values).setTimestamp(1).build());
    }

    /**
     * True only when the GeoLocationManager is registered with both the sensor manager and the
     * location manager.
     */
    static boolean listening(Host host) {
        return sensors().hasListener(host._geoLocationManager)
                && locations().getLocationUpdateListeners().contains(host._geoLocationManager);
    }

    static boolean released(Host host) {
        // Stricter than the negation of listening: no location listener of any kind may remain.
        return !sensors().hasListener(host._geoLocationManager) && locations().getLocationUpdateListeners().isEmpty();
    }

    static void assertMapSelection(Host host, String title) {
        // Checks every map marker: exactly those titled title show their info window. With null,
        // equals is false for every marker, so none may show.
        for (Marker m : host.map.getMarkers()) assertEquals(m.getTitle().equals(title), m.isInfoWindowShown());
    }

    @Test
    public void g1_startRegistersListenersAddsViewsAndRequestsLocation() {
        Host host = start().get();
        // setup alone must register both listeners and get the map ready.
        assertTrue(listening(host) && host.events.contains("map ready"));
        // Both the arrow and the AR view are direct children of the container.
        assertTrue(view(host, ArrowView.class) != null && view(host, AugmentedView.class) != null);
    }

    @Test
    public void g1_sensorsThatCannotRegisterAreReportedAndOkStillCreatesTheMap() {
        // With registration forced to fail, both sensors are reported as missing, accelerometer
        // first.
        sensors().setForceListenersToFail(true);
        Host host = start().get();
        assertEquals("missing [Accelerometer, Magnetometer]", host.events.get(0));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals(host.getString(R.string.unusable_sensors_message), shadowOf(dialog).getTitle());
        // Until the dialog is confirmed, no AR view is attached.
        assertNull(view(host, AugmentedView.class));
        // Confirming must still attach the AR view, create the map and register for locations,
        // despite the unusable sensors.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(view(host, AugmentedView.class) != null && host.events.contains("map ready"));
        assertTrue(locations().getLocationUpdateListeners().contains(host._geoLocationManager));
    }

    @Test
    public void g2_lookingDownShowsTheMapUprightTheCameraAndTheArrowFollowsTheHeading() {
        Host host = start().get();
        View camera = new View(host);
        // The camera view is handed over so that its visibility can be checked as the device
        // tilts.
        host.SetCameraTextureView(camera);
        // The element sits 0.01 degrees of latitude north of the fix taken next.
        host.setGeoElements(Arrays.asList(new GeoElement("n", "north", at(1.01, 2))));
        fix(1, 2);
        // Facing east with the element due north, the arrow is expected at -90 degrees once an
        // element is selected.
        pose(EAST);
        AugmentedView ar = view(host, AugmentedView.class);
        // Tapping the only AR marker selects it, which shows the arrow and reports "on top".
        ar.getChildAt(0).performClick();
        idle();
        ArrowView arrow = view(host, ArrowView.class);
        assertEquals(VISIBLE, arrow.getVisibility());
        assertEquals(-90, arrow.getRotation(), 0.1);
        assertTrue(host.events.contains("on top"));
        // The first look down adds the map fragment; its view is there for the next one.
        pose(FLAT);
        // Lying flat hides the arrow as INVISIBLE, not GONE.
        assertEquals(INVISIBLE, arrow.getVisibility());
        // Fetched only after the first flat pose has added the map fragment.
        View map = host.getFragmentManager().findFragmentById(R.id.geo_container).getView();
        pose(EAST);
        // Upright, the map is GONE and the camera is VISIBLE; lying flat swaps the two.
        assertTrue(map.getVisibility() == GONE && camera.getVisibility() == VISIBLE);
        assertEquals(VISIBLE, arrow.getVisibility());
        pose(FLAT);
        assertTrue(map.getVisibility() == VISIBLE && camera.getVisibility() == GONE);
        assertEquals(INVISIBLE, arrow.getVisibility());
        // Calls the first registered sensor listener directly, with accuracy 3, which Host must
        // log as "accuracy 3".
        sensors().getListeners().get(0).onAccuracyChanged(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD), 3);
        assertEquals("accuracy 3", host.last());
    }

    @Test
    public void g3_fixesReachTheArViewTheMapAndTheListenerAndTheLastKnownFixIsUsedAtOnce() {
        // A last known fix set before start must be delivered during start: it is the first event,
        // and the map camera centres on it.
        locations().setLastKnownLocation(GPS_PROVIDER, at(1, 2));
        Host host = start().get();
        assertEquals("fix 1.0", host.events.get(0));
        assertEquals(1, host.map.getCameraPosition().target.latitude, 1e-9);
        host.setGeoElements(Arrays.asList(new GeoElement("n", "north", at(3.01, 4))));
        // Facing north, the element 0.01 degrees north of the new fix is straight ahead.
        pose(NORTH);
        fix(3, 4);
        assertEquals("fix 3.0", host.last());
        assertEquals(4, host.map.getCameraPosition().target.longitude, 1e-9);
        AugmentedView ar = view(host, AugmentedView.class);
        // Its AR marker must be horizontally centred. Both sides use integer division and allow a
        // 1 pixel difference.
        assertEquals(ar.getWidth() / 2, (ar.getChildAt(0).getLeft() + ar.getChildAt(0).getRight()) / 2, 1);
    }

    @Test
    public void g4_elementsAppearOnMapAndArViewAndSelectionIsMirrored() {
        locations().setLastKnownLocation(GPS_PROVIDER, at(1, 2));
        Host host = start().get();
        // Equal by id: the second "a" is the same element.
        host.setGeoElements(Arrays.asList(new GeoElement("a", "A", at(1.01, 2)),
                new GeoElement("b", "B", at(1.01, 2.001)), new GeoElement("a", "A", at(1.01, 2))));
        // The duplicate id collapses, so two AR children and two map markers are expected.
        host.refreshGeoElements();
        idle();
        AugmentedView ar = view(host, AugmentedView.class);
        List<Marker> markers = host.map.getMarkers();
        assertTrue(ar.getChildCount() == 2 && markers.size() == 2);
        ar.getChildAt(0).performClick();
        // The name in the last "clicked " event is used as the map title expected to be selected.
        assertMapSelection(host, host.last().substring("clicked ".length()));
        // Picks whichever of the two map markers is not selected.
        Marker other = markers.get(markers.get(0).isInfoWindowShown() ? 1 : 0);
        // A click on the map marker must be reported and must move the AR selection to the other
        // child.
        host.map.clickMarker(other);
        assertEquals("clicked " + other.getTitle(), host.last());
        assertTrue(ar.getChildAt(1).isSelected() && !ar.getChildAt(0).isSelected());
        // A new fix makes the markers again; the selection stays.
        fix(1.001, 2);
        // Markers rebuilt after the fix keep the selection, both in the AR view and on the map.
        assertTrue(ar.getChildAt(1).isSelected());
        assertMapSelection(host, other.getTitle());
        // A touch down on an empty spot of the AR view clears the selection on both sides.
        ar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals("deselected", host.last());
        assertMapSelection(host, null);
        ar.getChildAt(0).performClick();
        // A click on the map away from any marker also deselects.
        host.map.clickMap(new LatLng(0, 0));
        assertTrue("deselected".equals(host.last()) && !ar.getChildAt(0).isSelected());
    }

    @Test
    public void g5_enableDisableUpdateRatesAndAutoZoom() {
        Host host = start().get();
        AugmentedView ar = view(host, AugmentedView.class);
        host.DisableGeoAR();
        // Disabling AR only hides its view; the listeners stay, because the map still needs them.
        assertTrue(ar.getVisibility() == INVISIBLE && listening(host));
        host.DisableGeoMap();
        // With both parts disabled, every sensor and location listener is released.
        assertTrue(released(host) && !host.IsGeoAREnabled() && !host.IsGeoMapEnabled());
        host.EnableGeoMap();
        host.EnableGeoAR();
        assertTrue(listening(host) && ar.getVisibility() == VISIBLE);
        // The 1000 ms interval must reach the requests for both GPS and network.
        host.setLocationUpdateParameters(1000, 5);
        for (String provider : new String[]{GPS_PROVIDER, NETWORK_PROVIDER}) {
            assertEquals(1000, locations().getLocationRequests(provider).get(0).getIntervalMillis());
        }
        host.setAutoZoomOnUser(false);
        fix(5, 5);
        // With auto zoom off, a fix at 5, 5 must not move the map camera there.
        assertFalse(host.isAutoZoomOnUser() || host.map.getCameraPosition().target.latitude == 5);
        // No provider left: the map stops showing the user's location.
        locations().setProviderEnabled(GPS_PROVIDER, false);
        // Idling lets the provider change reach the activity before the assert.
        idle();
        assertFalse(host.map.isMyLocationEnabled());
    }

    @Test
    public void g6_pauseReleasesResumeRetakesDestroyRemoves() {
        ActivityController<Host> controller = start();
        Host host = controller.get();
        // Lying flat first makes sure the map fragment exists, so destroy can be checked to remove
        // it.
        pose(FLAT);
        android.app.Fragment mapFragment = host.getFragmentManager().findFragmentById(R.id.geo_container);
        ViewGroup container = host.findViewById(R.id.geo_container);
        AugmentedView ar = view(host, AugmentedView.class);
        controller.pause();
        assertTrue(released(host));
        // The AR view is detached while paused, so the test can check that resume attaches it
        // again.
        container.removeView(ar);
        controller.resume();
        assertTrue(listening(host) && ar.getParent() == container);
        // Full teardown must empty the container and remove the map fragment.
        controller.pause().stop().destroy();
        assertTrue(container.getChildCount() == 0 && !mapFragment.isAdded());
        // A manager on the application context has no fragment to remove and still tears down.
        GeoLocationManager manager = new GeoLocationManager();
        manager.setGeoListener(host);
        // A detached FrameLayout on the application context serves as the container.
        manager.init(getApplication(), new android.widget.FrameLayout(getApplication()));
        manager.onDestroy();
        // released checks the host's own manager; the second check covers this new one.
        assertTrue(released(host) && !sensors().hasListener(manager));
    }
}
