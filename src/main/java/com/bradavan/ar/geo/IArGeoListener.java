package com.bradavan.ar.geo;

import android.location.Location;

import com.google.android.gms.maps.GoogleMap;

import java.util.List;

/**
 * What the geo AR part reports to the app.
 */
public interface IArGeoListener {

    /** Names of the sensors that could not be registered. */
    void sensorsMissing(List<String> sensors);

    void onCompassAccuracyChanged(int accuracy);

    /**
     * Each new fix of the user's location.
     */
    void onGeolocationChanged(Location location);

    /** The AR view was brought on top: the app can put its own interface above it again. */
    void onGeoBringInterfaceOnTop();

    /**
     * The element whose marker was tapped.
     */
    void onGeoElementClicked(GeoElement element);

    /** A marker was deselected by a tap on the map or on the camera view. */
    void onMapOrCameraClicked();

    /**
     * The GoogleMap, once its listeners are set and the elements drawn.
     */
    void onMapReady(GoogleMap map);
}
