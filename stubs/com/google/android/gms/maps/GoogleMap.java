// Stand-in for Google Play services' GoogleMap: Play services are not served by the registries
// here. Keeps its markers, listeners, camera position and my-location layer in memory and draws
// nothing. getMarkers, clickMarker and clickMap stand for what a user sees and taps on the map.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    private final List<Marker> _markers = new ArrayList<Marker>();
    private OnMarkerClickListener _onMarkerClickListener = null;
    private OnMapClickListener _onMapClickListener = null;
    private CameraPosition _cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
    private boolean _myLocationEnabled = false;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        _markers.add(marker);
        return marker;
    }

    public void clear() {
        _markers.clear();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        _onMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        _onMapClickListener = listener;
    }

    public void animateCamera(CameraUpdate update) {
        // This moves at once, while Play services animates, so there getCameraPosition reaches the
        // target only when the animation ends.
        _cameraPosition = update._position;
    }

    public CameraPosition getCameraPosition() {
        return _cameraPosition;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // This never checks location permission, while Play services throws SecurityException
        // without it.
        _myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return _myLocationEnabled;
    }

    public List<Marker> getMarkers() {
        return _markers;
    }

    public boolean clickMarker(Marker marker) {
        return _onMarkerClickListener.onMarkerClick(marker);
    }

    public void clickMap(LatLng point) {
        _onMapClickListener.onMapClick(point);
    }
}
