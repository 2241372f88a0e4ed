// Stand-in for Google Play services' Marker: Play services are not served by the registries here.
// Keeps its options and whether its info window (the selection) is shown.
package com.google.android.gms.maps.model;

public final class Marker {

    private final MarkerOptions _options;
    private boolean _infoWindowShown = false;

    public Marker(MarkerOptions options) {
        _options = options;
    }

    public LatLng getPosition() {
        return _options._position;
    }

    public String getTitle() {
        return _options._title;
    }

    public void showInfoWindow() {
        _infoWindowShown = true;
    }

    public void hideInfoWindow() {
        _infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return _infoWindowShown;
    }
}
