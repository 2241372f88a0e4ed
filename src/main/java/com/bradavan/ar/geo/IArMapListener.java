package com.bradavan.ar.geo;

import com.google.android.gms.maps.GoogleMap;

/**
 * What the map and the AR view report to GeoLocationManager. orig is the class of the view the
 * event came from, so that the selection is mirrored only on the other one.
 */
interface IArMapListener {

    /**
     * element is null when the tapped map marker has no element.
     */
    void onAugmentedOrMapClickListener(GeoElement element, Class orig);

    void onAugmentedOrMapMarkerDeselected(Class orig);

    void onMapReady(GoogleMap map);
}
