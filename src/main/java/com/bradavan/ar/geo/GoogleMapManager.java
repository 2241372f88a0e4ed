/*
 * Connects a Google map to the element set and to the selection shared with the AR view.
 * createMapFragment must run before getMapFragmentAsync and bringToFront, since both dereference
 * the fragment. getMapAsync later calls onMapReady, which wires the click listeners, replays the
 * stored elements and user location, and then tells the listener. Taps on a marker or on the map
 * change the selection here and are reported with this class as origin. A selectMarker call from
 * outside only updates info windows and reports nothing.
 */
package com.bradavan.ar.geo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The map: one marker per element, the selection shown as the marker's info window, the user's
 * location layer and the camera following the user. Until the map is ready the elements and the
 * user's location are only kept, and shown once it is.
 */
class GoogleMapManager implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener {

    private static final float USER_ZOOM = 17.f;

    private final Context _context;
    private final MarkerViewAdapter _markerViewAdapter;
    private final IArMapListener _listener;
    private MapFragment _mapFragment = null;
    private GoogleMap _map = null;
    /**
     * Maps each map marker back to its element. updateUI rebuilds it entirely, so no marker from
     * an earlier call remains.
     */
    private final Map<Marker, GeoElement> _markers = new HashMap<Marker, GeoElement>();
    /**
     * Holds the last set given to updateUI, kept even before the map exists so onMapReady can draw
     * it.
     */
    private Set<GeoElement> _elements = null;
    private GeoElement _selected = null;
    /**
     * Holds the last fix, which may still be null. onMapReady replays it so the camera can catch
     * up once the map is ready.
     */
    private Location _userLocation = null;
    private boolean _automaticZoomOnUser = true;

    GoogleMapManager(Context context, MarkerViewAdapter markerViewAdapter, IArMapListener listener) {
        _context = context;
        _markerViewAdapter = markerViewAdapter;
        _listener = listener;
    }

    MapFragment createMapFragment() {
        _mapFragment = MapFragment.newInstance();
        return _mapFragment;
    }

    /**
     * Requires createMapFragment to have run first; otherwise the fragment is null and this
     * throws.
     */
    MapFragment getMapFragmentAsync() {
        _mapFragment.getMapAsync(this);
        return _mapFragment;
    }

    boolean isReady() { return _map != null; }

    @Override
    public void onMapReady(GoogleMap map) {
        _map = map;
        _map.setOnMarkerClickListener(this);
        _map.setOnMapClickListener(this);
        showUserLocation();
        if (_elements != null) updateUI(_elements);
        // Replaying a null location does nothing, because onLocationChanged checks for null before
        // moving the camera.
        onLocationChanged(_userLocation);
        _listener.onMapReady(map);
    }

    void updateUI(Set<GeoElement> elements) {
        _elements = elements;
        if (_map == null) return;
        // clear removes every marker from the map, so the lookup table is emptied to match.
        _map.clear();
        _markers.clear();
        for (GeoElement element : elements) {
            Marker marker = _map.addMarker(new MarkerOptions()
                    .position(latLng(element.getLocation()))
                    .title(element.getName())
                    .icon(BitmapDescriptorFactory.fromBitmap(bitmap(_markerViewAdapter.getView(element)))));
            // Equality is by id, so a newly built element with the selected id keeps its info
            // window open after a rebuild.
            if (element.equals(_selected)) marker.showInfoWindow();
            _markers.put(marker, element);
        }
    }

    void selectMarker(GeoElement element) {
        _selected = element;
        for (Map.Entry<Marker, GeoElement> marker : _markers.entrySet()) {
            // At most one info window stays open. With a null element, equals never matches, so
            // every window is hidden.
            if (marker.getValue().equals(element)) marker.getKey().showInfoWindow();
            else marker.getKey().hideInfoWindow();
        }
    }

    void deselectMarker() {
        selectMarker(null);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // A marker not in the table yields null. That deselects every marker and reports a null
        // element.
        GeoElement element = _markers.get(marker);
        selectMarker(element);
        _listener.onAugmentedOrMapClickListener(element, GoogleMapManager.class);
        // Handled here: the map neither opens its own info window nor moves its camera.
        return true;
    }

    @Override
    public void onMapClick(LatLng point) {
        deselectMarker();
        _listener.onAugmentedOrMapMarkerDeselected(GoogleMapManager.class);
    }

    void onLocationChanged(Location location) {
        _userLocation = location;
        // While auto zoom is on, each fix animates the camera to the user at USER_ZOOM. Before the
        // map is ready, the fix is only stored.
        if (_map != null && location != null && _automaticZoomOnUser) {
            _map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng(location), USER_ZOOM));
        }
    }

    void onProviderEnabled(String provider) {
        showUserLocation();
    }

    void onProviderDisabled(String provider) {
        showUserLocation();
    }

    // The user's location layer is shown while GPS or the network gives fixes.
    private void showUserLocation() {
        LocationManager locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
        if (_map != null) {
            // The providers are checked again on each enable or disable, so the location layer
            // follows the current state.
            _map.setMyLocationEnabled(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        }
    }

    void setAutomaticZoomOnUser(boolean activate) {
        _automaticZoomOnUser = activate;
    }

    boolean isAutomaticZoomOnUser() {
        return _automaticZoomOnUser;
    }

    // Puts the map above the AR views that onResume may have attached again.
    void bringToFront() {
        // getView is null until the fragment has created its view, and in that case nothing is
        // moved.
        if (_mapFragment.getView() != null) _mapFragment.getView().bringToFront();
    }

    // The map fragment follows the activity's lifecycle by itself; nothing here needs pausing.
    void onPause() {
    }

    void onDestroy() {
        // Afterwards isReady is false, and updateUI only stores elements until a map arrives
        // again.
        if (_map != null) _map.clear();
        _map = null;
        _markers.clear();
    }

    private static LatLng latLng(Location location) {
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    private static Bitmap bitmap(View view) {
        // The bitmap size comes from the layout params, so they must hold positive pixel sizes; a
        // MATCH_PARENT width of -1 makes createBitmap throw. For example, params of 40 by 60 give
        // a 40 by 60 marker icon.
        ViewGroup.LayoutParams size = view.getLayoutParams();
        Bitmap bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        // The view is never attached to a window, so it has to be laid out to get its bounds
        // before it can draw.
        view.layout(0, 0, size.width, size.height);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
