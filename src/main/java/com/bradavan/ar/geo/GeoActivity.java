/*
 * Builds one GeoLocationManager in onCreate, registers the activity as its listener and then
 * initialises it with the container from activity_geo. From then on, the lifecycle callbacks and
 * the public API pass straight through to that manager. The manager calls back into the empty
 * IArGeoListener hooks below, which a subclass overrides. Order matters twice: the listener is set
 * before init, and the manager is resumed after the activity but paused and destroyed before it.
 */
package com.bradavan.ar.geo;

import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import com.bradavan.geo.R;
import com.google.android.gms.maps.GoogleMap;

import java.util.List;

/**
 * Activity hosting geo AR: the map and the AR views go into the container of its layout, and every
 * instance method forwards to its GeoLocationManager.
 */
public class GeoActivity extends AppCompatActivity implements IArGeoListener {

    /**
     * Assigned only in onCreate. Every forwarding method dereferences it, so calling any of them
     * before onCreate has run throws a NullPointerException.
     */
    GeoLocationManager _geoLocationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geo);
        _geoLocationManager = new GeoLocationManager();
        // The manager calls its listener without a null check, from init on.
        _geoLocationManager.setGeoListener(this);
        // setContentView must come first, or findViewById finds no container. The cast requires
        // geo_container to be a ViewGroup, because the map and AR views are added into it.
        _geoLocationManager.init(this, (ViewGroup) findViewById(R.id.geo_container));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The manager resumes only after the activity itself has resumed.
        _geoLocationManager.onResume();
    }

    @Override
    protected void onPause() {
        // The order is the reverse of onResume: the manager pauses while the activity is still
        // fully active, and only then does super.onPause run.
        _geoLocationManager.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The manager releases its map and views before the activity tears itself down.
        _geoLocationManager.onDestroy();
        super.onDestroy();
    }

    public void DisableGeoAR() { _geoLocationManager.DisableGeoAR(); }

    public void EnableGeoAR() { _geoLocationManager.EnableGeoAR(); }

    public boolean IsGeoAREnabled() { return _geoLocationManager.IsGeoAREnabled(); }

    public void DisableGeoMap() { _geoLocationManager.DisableGeoMap(); }

    public void EnableGeoMap() { _geoLocationManager.EnableGeoMap(); }

    public boolean IsGeoMapEnabled() { return _geoLocationManager.IsGeoMapEnabled(); }

    public void SetCameraTextureView(View v) { _geoLocationManager.SetCameraTextureView(v); }

    public void setGeoElements(List<GeoElement> geoElements) { _geoLocationManager.setGeoElements(geoElements); }

    public void refreshGeoElements() { _geoLocationManager.refreshGeoElements(); }

    public void deselectMarkers() { _geoLocationManager.deselectMarkers(); }

    public void setMarkerViewAdapters(MarkerViewAdapter augmented, MarkerViewAdapter map) { _geoLocationManager.setMarkerViewAdapters(augmented, map); }

    public void setLocationUpdateParameters(long min_time_ms, float min_space_m) { _geoLocationManager.setLocationUpdateParameters(min_time_ms, min_space_m); }

    public Location getUserCurrentLocation() { return _geoLocationManager.getUserCurrentLocation(); }

    public void setAutoZoomOnUser(boolean activate) { _geoLocationManager.setAutoZoomOnUser(activate); }

    public boolean isAutoZoomOnUser() { return _geoLocationManager.isAutoZoomOnUser(); }

    /**
     * These hooks are empty. This activity is the manager's listener, so a subclass overrides them
     * to react to geo events.
     */
    @Override
    public void sensorsMissing(List<String> sensors) {

    }

    @Override
    public void onCompassAccuracyChanged(int accuracy) {

    }

    @Override
    public void onGeolocationChanged(Location location) {

    }

    @Override
    public void onGeoBringInterfaceOnTop() {

    }

    @Override
    public void onGeoElementClicked(GeoElement element) {

    }

    @Override
    public void onMapOrCameraClicked() {

    }

    @Override
    public void onMapReady(GoogleMap map) {

    }
}
