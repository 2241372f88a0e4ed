// Stand-in for Google Play services' MarkerOptions: Play services are not served by the registries
// here. Position, title and icon of a marker to add.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    LatLng _position = null;
    String _title = null;
    BitmapDescriptor _icon = null;

    public MarkerOptions position(LatLng position) {
        _position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        _title = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        _icon = icon;
        return this;
    }
}
