/*
 * Connects the device's motion sensors and location providers to two views of the same geo
 * elements: a camera overlay and a Google map. Accelerometer, magnetometer and gyroscope readings
 * go to GeoNativeWrapper. Once each required sensor has reported since the last pass, it computes
 * an orientation and stores the heading in static fields that other classes read. It shows the map
 * when the device looks down and the camera otherwise. Location fixes go to the overlay, the map
 * manager and the listener, and the elements are then redrawn. A click or deselect in one view is
 * mirrored in the other. init must run before any enable, disable or lifecycle call, because they
 * all use the stored context.
 */
package com.bradavan.ar.geo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.bradavan.ar.geo.math.Matrixf;
import com.bradavan.ar.geo.math.Point3F;
import com.bradavan.geo.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Acts as the listener for sensors, location providers and Google API client callbacks. It is also
 * the IArMapListener through which GoogleMapManager and AugmentedView report marker clicks,
 * deselects and map readiness.
 */
class GeoLocationManager implements SensorEventListener, LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, IArMapListener {

    private static Matrixf _rotationMatrix = new Matrixf();
    /**
     * Heading in degrees and radians, written by onSensorChanged and read through the static
     * getters, so every instance shares it; both stay 0 until the first orientation pass.
     */
    private static float _orientationAngle = 0.f;
    private static float _orientationAngleRadians = 0.f;
    /**
     * Last fix received; refreshGeoElements replays it to both views, and it is null before any
     * fix arrives.
     */
    private static Location _location = null;
    static boolean _useMarkerAutoRotate = true;
    static boolean _useCollisionDetection = true;
    /**
     * Set by init and checked by onResume to decide whether sensors and location should be
     * registered again.
     */
    static boolean _GeoLocAugmentationActive = false;

    /**
     * setListeners and onAccuracyChanged call this without a null check, so setGeoListener has to
     * run before init registers the sensors.
     */
    private IArGeoListener _geoListener = null;

    private int _default_orientation;
    /**
     * True while the map is shown (device looking down), false while the camera is shown; a switch
     * runs only when this flips.
     */
    private Boolean _faceUp = false;
    private Context _context = null;
    private GoogleMapManager _googleMapManager = null;
    private ArrowView _arrowView = null;

    /**
     * Cleared after the first orientation pass, which forces exactly one initial switch to
     * whichever view matches the pose.
     */
    private Boolean _isFirstTime = true;
    /**
     * Holds a copy of the caller's list as a set, so elements equal under GeoElement equality
     * appear once.
     */
    private Set<GeoElement> _geoElements = null;
    private MarkerViewAdapter _augmentedMarkerViewAdapter = null;
    private MarkerViewAdapter _mapMarkerViewAdapter = null;

    private MapFragment _mapFragment = null;
    private ViewGroup _viewsContainer = null;
    private long _last_sensor_update_time = 0;
    private float[] _vLookAt = new float[4];
    /**
     * Latest raw readings of each sensor, copied from the event before being passed to the native
     * side.
     */
    private Point3F _vAccelerometer = new Point3F();
    private Point3F _vMagnetometer = new Point3F();
    private Point3F _vAngularVelocity = new Point3F();
    private LocationManager _locationManager=null;
    private SensorManager _sensorManager=null;

    private Sensor _accelerometer=null;
    private Sensor _magnetometer=null;
    private Sensor _gyroscope=null;
    /**
     * Cleared when gyroscope registration fails, so orientation passes no longer wait for
     * gyroscope events.
     */
    private boolean _hasGyro=true;
    private AugmentedView _augmentedView = null;

    /**
     * The overlay deselects its marker only on the first showGeoElements call; the flag clears
     * even when that call had no elements to draw.
     */
    private boolean _firstDeselect = true;

    private Location _userLocation = null;
    /**
     * Distance in metres and interval in milliseconds passed to every requestLocationUpdates call;
     * setLocationUpdateParameters changes them.
     */
    private float _minDistance = 10;
    private long _minTime = 60000; // 60 seconds
    /**
     * Sensors and location stay active while either flag is true and are torn down only when both
     * are false.
     */
    private boolean _arEnabled = true;
    private boolean _mapEnabled = true;

    /**
     * Guards that make setListeners and requestLocation no-ops when already registered, and their
     * teardown counterparts no-ops when not.
     */
    private boolean _listenersSet = false;
    private boolean _locListenerSet = false;
    private boolean _mapFragmentAdded = false;
    /**
     * Hidden by switchToMap on API 24 and above, and shown again by switchToCam.
     */
    View _cameraTextureView = null;

    /**
     * Only hides the overlay; the map's look-down switching needs the same sensors, so they keep
     * running while the map is enabled.
     */
    public void DisableGeoAR()
    {
        _arEnabled = false;
        if (_augmentedView!=null) _augmentedView.setVisibility(View.INVISIBLE);
        // Sensors and location stop only when the map is disabled as well.
        if (!_arEnabled && !_mapEnabled) {
            unsetListeners();
            stopRequestLocation();
        }
    }

    public void EnableGeoAR()
    {
        _arEnabled = true;
        if (_augmentedView!=null) _augmentedView.setVisibility(View.VISIBLE);
        // Returns true at once if the sensors are already registered; it returns false only when a
        // required sensor failed.
        if (setListeners(""))
        {
            requestLocation();
        }
        else
        {
            // When a required sensor is missing, the user is told, and location updates start only
            // after they press OK.
            new AlertDialog.Builder(_context)
                    .setTitle(R.string.unusable_sensors_message)
                    .setMessage("")
                    .setPositiveButton(R.string.ok_sensors_message, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1)
                        {
                            requestLocation();
                        }
                    }).show();
        }
    }

    public boolean IsGeoAREnabled() { return _arEnabled; }

    /**
     * Does not hide the map view; it only lets sensors and location stop once the overlay is
     * disabled too.
     */
    public void DisableGeoMap()
    {
        _mapEnabled = false;
        if (!_arEnabled && _mapEnabled==false) {
            unsetListeners();
            stopRequestLocation();
        }
    }

    /**
     * Same flow as EnableGeoAR, without touching the overlay's visibility.
     */
    public void EnableGeoMap()
    {
        _mapEnabled = true;
        if (setListeners(""))
        {
            requestLocation();
        }
        else
        {
            new AlertDialog.Builder(_context)
                    .setTitle(R.string.unusable_sensors_message)
                    .setMessage("")
                    .setPositiveButton(R.string.ok_sensors_message, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1)
                        {
                            requestLocation();
                        }
                    }).show();
        }
    }

    public boolean IsGeoMapEnabled() {return _mapEnabled;}

    public void SetCameraTextureView(View v)
    {
        _cameraTextureView = v;
    }

    /**
     * Builds default adapters with the fixed arguments shown: the first for the camera overlay,
     * the second for the map.
     */
    void init(Context appCntx, ViewGroup viewGroup) {
        init(appCntx,new MarkerViewAdapter(appCntx, 51, 73), new MarkerViewAdapter(appCntx, 30, 43), viewGroup);
    }

    // initialize sensor manager and location service
    void init(Context appCntx, MarkerViewAdapter augmentedAdapter, MarkerViewAdapter mapAdapter, ViewGroup viewsContainer) {

        // Clears the per-sensor event counts so the first orientation pass needs a fresh reading
        // from each sensor.
        updated[0]=0;
        updated[1]=0;
        updated[2]=0;

        _context = appCntx;
        _augmentedMarkerViewAdapter = augmentedAdapter;
        _mapMarkerViewAdapter = mapAdapter;
        _viewsContainer = viewsContainer;

        // Sensor lookup and view creation happen only on the first init; later calls just replace
        // the context, adapters and container.
        if (_sensorManager == null) {

            _sensorManager = (SensorManager) appCntx.getSystemService(Context.SENSOR_SERVICE);
            _accelerometer = _sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            _gyroscope = _sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            _magnetometer = _sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            _locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
            _default_orientation = this.getDeviceDefaultOrientation();

            // Registers sensors, creates the map and overlay, and starts location, or defers the
            // last two to a dialog if sensors fail.
            initGeoAR();
        }
        _GeoLocAugmentationActive = true;
    }


    /**
     * Pushes the current element set to the map and the overlay; nothing is drawn while the set is
     * null or empty.
     */
    private void showGeoElements() {
        if (_googleMapManager != null) {
            if (_geoElements != null && !_geoElements.isEmpty()) {
                _googleMapManager.updateUI(_geoElements);
            }
        }

        if (_augmentedView != null) {
            if (_geoElements != null && !_geoElements.isEmpty()) {
                _augmentedView.updateUI(_geoElements);
                if (_firstDeselect) _augmentedView.deselectMarker();
            }
        }
        _firstDeselect = false;
    }

    /**
     * Redraws the elements, then replays the last stored fix, which is null before the first fix,
     * to both views.
     */
    public void refreshGeoElements() {
        showGeoElements();

        if (_augmentedView!=null) _augmentedView.onLocationChanged(_location);

        if (_googleMapManager!=null) _googleMapManager.onLocationChanged(_location);
    }

    /**
     * Clears the selection on the map only, and only once the map manager reports ready.
     */
    public void deselectMarkers() {
        if (_googleMapManager != null && _googleMapManager.isReady()) {
            _googleMapManager.deselectMarker();
        }
    }

    /**
     * Registers all three sensors at game rate. Accelerometer and magnetometer are required; the
     * gyroscope is optional. The flag is set before registering, and the failure path clears it
     * again through unsetListeners.
     */
    private boolean setListeners(String sensorError) {
        if (_listenersSet==true) return true;
        _listenersSet = true;
        _sensorManager = (SensorManager) _context.getSystemService(Context.SENSOR_SERVICE);

        if (_sensorManager == null) {
            return false;
        }
        List<String> errors = new ArrayList<String>();
        List<String> warnings = new ArrayList<String>();

        // registerListener returns false when the sensor is absent (getDefaultSensor gave null) or
        // cannot be enabled.
        if (!_sensorManager.registerListener(this, _accelerometer, SensorManager.SENSOR_DELAY_GAME)) {

            errors.add(_context.getResources().getString(R.string.sensor_accelerometer));
            warnings.add(_context.getResources().getString(R.string.sensor_accelerometer));
        }
        if (!_sensorManager.registerListener(this, _magnetometer, SensorManager.SENSOR_DELAY_GAME)) {

            errors.add(_context.getResources().getString(R.string.sensor_magnetometer));
            warnings.add(_context.getResources().getString(R.string.sensor_magnetometer));
        }
        // A missing gyroscope is only a warning: orientation then runs on accelerometer and
        // magnetometer alone.
        if (!_sensorManager.registerListener(this, _gyroscope, SensorManager.SENSOR_DELAY_GAME)) {
            _hasGyro = false;
            _sensorManager.unregisterListener(this,_gyroscope);
            _gyroscope = null;
            warnings.add(_context.getResources().getString(R.string.sensor_gyroscope));
        }

        // Example: no gyroscope means warnings=[gyroscope] and errors empty, so the listener is
        // warned and true is returned. No magnetometer means errors=[magnetometer], so every
        // sensor is unregistered and false is returned.
        if (!errors.isEmpty()) {
            unsetListeners();
            for (String e:errors) {
                sensorError+=e+"\n";
            }

            _geoListener.sensorsMissing(errors);
            return false;
        }
        else if (!warnings.isEmpty()) {
            _geoListener.sensorsMissing(warnings);

        }

        return true;
    }

    /**
     * Unregisters all three sensors; the gyroscope handle may already be null after a failed
     * registration.
     */
    private void unsetListeners() {
        if (_listenersSet == false) return;
        _listenersSet = false;
        _sensorManager = (SensorManager) _context.getSystemService(Context.SENSOR_SERVICE);
        if (_sensorManager == null) {
            return;
        }
        _sensorManager.unregisterListener(this, _accelerometer);
        _sensorManager.unregisterListener(this, _gyroscope);
        _sensorManager.unregisterListener(this, _magnetometer);
    }

    /**
     * Subscribes to both the network and GPS providers with the current rates, then seeds a
     * position from the last known fix.
     */
    private void requestLocation() {
        if (_locListenerSet) return;
        _locListenerSet = true;
        _locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
        if (_locationManager == null) {
            return;
        }

        try {
            _locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                _minTime,
                _minDistance, this);

            _locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                _minTime,
                _minDistance, this);
        } catch (SecurityException ex) {
            Log.e("BradavanGeo", "Privacy ERROR! Location access permission not granted!");
        }
        getUserCurrentLocation();
    }

    /**
     * A single removeUpdates call drops both provider subscriptions, since both use this listener.
     */
    private void stopRequestLocation(){
        if (_locListenerSet==false)return;
        _locListenerSet=false;
        _locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
        if (_locationManager == null) {
            return;
        }
        try {
            _locationManager.removeUpdates(this);
        } catch (SecurityException ex) {
            Log.e("BradavanGeo", "Privacy ERROR! Location access permission not granted!");
        }
    }

    /**
     * The map manager and overlay get this object as their IArMapListener. The map fragment is not
     * attached here; switchToMap attaches it the first time the device looks down.
     */
    private void createMap() {

        _googleMapManager = new GoogleMapManager(_context,_mapMarkerViewAdapter,this);
        _mapFragment = _googleMapManager.createMapFragment();
        // asynchronously initialize map
        _mapFragment = _googleMapManager.getMapFragmentAsync();

        // The arrow view is built first because the overlay takes it as a constructor argument.
        _arrowView = new ArrowView(_context);
        _augmentedView = new AugmentedView(_context,_augmentedMarkerViewAdapter,_arrowView,this);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // Arrow view goes in before the overlay, so the overlay stacks above it; onResume re-adds
        // either one if it has lost its parent.
        if (_viewsContainer!=null) {
            _viewsContainer.addView(_arrowView);
            _viewsContainer.addView(_augmentedView,params);
        }


    }

    /**
     * Until the sensors register or the user dismisses the dialog, _googleMapManager and
     * _augmentedView stay null, and the null checks elsewhere cover that window.
     */
    private void initGeoAR() {
        if (setListeners("")) {
            createMap();
            requestLocation();
        } else {
            new AlertDialog.Builder(_context)
                    .setTitle(R.string.unusable_sensors_message)
                    .setMessage("")
                    .setPositiveButton(R.string.ok_sensors_message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            createMap();
                            requestLocation();
                        }
                    }).show();
        }
    }

    public void setGeoListener(IArGeoListener listener) {
        _geoListener = listener;
    }

    /**
     * A null list is ignored and the previous set kept; the new set is drawn only on the next
     * location change or refreshGeoElements call.
     */
    public void setGeoElements(List<GeoElement> geoElements) {
        if (geoElements != null) _geoElements = new HashSet<GeoElement>(geoElements);
    }

    /**
     * Only affects views created afterwards; views already built keep the adapter references they
     * were given.
     */
    public void setMarkerViewAdapters(MarkerViewAdapter augmented, MarkerViewAdapter map) {
        _augmentedMarkerViewAdapter = augmented;
        _mapMarkerViewAdapter = map;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // Each reading goes to GeoNativeWrapper at once, and the matching slot of updated is
        // counted.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER ) {
            _vAccelerometer.X=event.values[0];
            _vAccelerometer.Y=event.values[1];
            _vAccelerometer.Z=event.values[2];
            GeoNativeWrapper.SetAcceleromenter(_vAccelerometer.X,_vAccelerometer.Y,_vAccelerometer.Z);
            updated[0]++;
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            _vMagnetometer.X=event.values[0];
            _vMagnetometer.Y=event.values[1];
            _vMagnetometer.Z=event.values[2];
            GeoNativeWrapper.SetMagnetic(_vMagnetometer.X,_vMagnetometer.Y,_vMagnetometer.Z);

            updated[1]++;
        }
        else if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            _vAngularVelocity.X=event.values[0];
            _vAngularVelocity.Y=event.values[1];
            _vAngularVelocity.Z=event.values[2];
            GeoNativeWrapper.SetGyro(_vAngularVelocity.X,_vAngularVelocity.Y,_vAngularVelocity.Z);
            updated[2]++;
        }

        // Example with a gyroscope: accelerometer then magnetometer events do nothing, and the
        // following gyroscope event triggers the pass. Without a gyroscope, one accelerometer and
        // one magnetometer event are enough. Nothing runs while both AR and map are disabled.
        if (  (updated[0] > 0)
            &&(updated[1] > 0)
            &&((!_hasGyro)||(updated[2] > 0))
            &&(_arEnabled||_mapEnabled))
        {
            // The timestamp is that of the event that completed the set of readings.
            GeoNativeWrapper.ComputeOrientation(event.timestamp);
            _orientationAngleRadians = GeoNativeWrapper.GetHeading();
            _orientationAngle = (float) Math.toDegrees(_orientationAngleRadians);

            // Looking down with the map enabled selects the map; any other pose, including looking
            // down with the map disabled, selects the camera.
            if (GeoNativeWrapper.IsLookingDown() && _mapEnabled) {
                // On the first pass _faceUp is set opposite to the detected pose, so the matching
                // switch below always runs once.
                if (_isFirstTime) _faceUp = false;
                if (_faceUp == false) {
                    _faceUp = true;
                    switchToMap();
                    if (_augmentedView!=null) _augmentedView.hideArrowView();
                }
            } else {
                if (_isFirstTime) _faceUp = true;
                if (_faceUp == true) {
                    _faceUp = false;
                    switchToCam();
                    if (_augmentedView!=null) _augmentedView.showArrowView();
                }
            }
            _isFirstTime = false;

            // Reset so the next pass again waits for a new reading from every required sensor.
            updated[0] = 0;
            updated[1] = 0;
            updated[2] = 0;

            // Keeps the overlay and its container above the camera preview, and lets the listener
            // raise its own interface afterwards.
            if (_augmentedView != null && _arEnabled) {
                _augmentedView.invalidate();
                _augmentedView.bringToFront();
                if (_viewsContainer!=null) {
                    _viewsContainer.bringToFront();
                }
                if (_geoListener!=null) _geoListener.onGeoBringInterfaceOnTop();
            }
        }
    }

    /**
     * Changing the rates means removing and re-registering both providers, since existing requests
     * keep their old parameters. While updates are stopped, the rates are kept for the next request.
     */
    void setLocationUpdateParameters(long min_time_ms, float min_space_m) {
        _minTime = min_time_ms;
        _minDistance = min_space_m;
        // _locListenerSet is true between requestLocation and stopRequestLocation, so
        // re-registration happens only while subscribed.
        if (_locationManager!=null && _locListenerSet) {
            _locationManager.removeUpdates(this);
            try {
                _locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        _minTime,
                        _minDistance, this);

                _locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        _minTime,
                        _minDistance, this);
            } catch (SecurityException ex) {
                Log.e("BradavanGeo", "Privacy ERROR! Location access permission not granted!");
            }
        }
    }
    /**
     * Event counts since the last orientation pass: index 0 accelerometer, 1 magnetometer, 2
     * gyroscope.
     */
    private int[] updated = new int[3];

    /**
     * Needs an Activity for the fragment transaction. The fragment is added on the first call. Its
     * view exists only once the committed transaction has run, and the map is faded in only when
     * the manager reports ready.
     */
    private void switchToMap() {
        if (_context instanceof Activity && _faceUp) {
            if (_mapFragmentAdded==false) addGoogleMapFragment();
            AlphaAnimation ap = new AlphaAnimation(0f, 1f);
            ap.setDuration(600);
            if (_mapFragment != null && _mapFragment.getView() != null) {
                if (_googleMapManager.isReady()==true) {
                    _mapFragment.getView().bringToFront();
                    _mapFragment.getView().setVisibility(View.VISIBLE);
                    _mapFragment.getView().startAnimation(ap);
                    // From API 24 the camera view is hidden while the map is shown.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        if (_cameraTextureView != null) _cameraTextureView.setVisibility(View.GONE);
                        else if (_cameraTextureView != null) _cameraTextureView.setBackgroundColor(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Fades the map out over 600 ms, removes it from layout, and shows the camera view again.
     */
    private void switchToCam() {
        if (_context instanceof Activity) {
            AlphaAnimation ap = new AlphaAnimation(1f, 0f);
            ap.setDuration(600);
            if (_mapFragment != null && _mapFragment.getView() != null) {
                if (_googleMapManager.isReady()==true) {
                    _mapFragment.getView().startAnimation(ap);
                    _mapFragment.getView().setVisibility(View.GONE);
                    if (_cameraTextureView != null) _cameraTextureView.setVisibility(View.VISIBLE);
                }
            }
        }
    }


    /**
     * Only magnetometer accuracy is forwarded, reported to the listener as compass accuracy.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

        if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            _geoListener.onCompassAccuracyChanged(accuracy);
        }

    }

    /**
     * Places the map fragment into the container by the container's id; this needs an Activity
     * context and a non-null container.
     */
    private void addGoogleMapFragment(){
        ((Activity)_context).getFragmentManager().beginTransaction().add(_viewsContainer.getId(), _mapFragment).commit();
        _mapFragmentAdded = true;
    }

    /**
     * Skipped once the Activity is destroyed (isDestroyed exists from API 17); the fragment is
     * hidden first if visible, then removed.
     */
    private void removeGoogleMapFragment(){
        if (_mapFragment!=null && _context instanceof Activity) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && ((Activity)_context).isDestroyed()) return;
            FragmentTransaction trans = ((Activity)_context).getFragmentManager().beginTransaction();
            if (_mapFragment.isVisible()) {
                trans.hide(_mapFragment);
            }
            trans.remove(_mapFragment).commit();
            _mapFragmentAdded = false;
        }
    }

    /**
     * Called by both providers and by getUserCurrentLocation. The fix is stored, passed to each
     * view and the listener, and then the elements are redrawn.
     */
    @Override
    public void onLocationChanged(Location location) {

        _location = location;
        if (_augmentedView != null) _augmentedView.onLocationChanged(location);

        if (_googleMapManager != null)
            _googleMapManager.onLocationChanged(location);

        if (_geoListener != null) _geoListener.onGeolocationChanged(location);

        showGeoElements();
    }

    /**
     * Provider status changes are ignored.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Provider enable and disable events go only to the map manager.
     */
    @Override
    public void onProviderEnabled(String provider) {
        _googleMapManager.onProviderEnabled(provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
        _googleMapManager.onProviderDisabled(provider);
    }

    /**
     * Static access to the latest heading, 0 before the first orientation pass.
     */
    static float getDeviceOrientationAngleRadians() { return _orientationAngleRadians; }
    static float getDeviceOrientationAngle() { return _orientationAngle; }

    // return device default orientation
    private int getDeviceDefaultOrientation() {
         WindowManager  wm = (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);
         Configuration config = _context.getResources().getConfiguration();
        int rotation = wm.getDefaultDisplay().getRotation();

        // Finds the natural orientation. Example: a phone held sideways reports ROTATION_90 with a
        // landscape configuration, which falls to the last branch, portrait. A device reporting
        // ROTATION_0 while landscape is naturally landscape.
        if ( ( rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            return Configuration.ORIENTATION_LANDSCAPE;
        }
        else if ( ( rotation == Surface.ROTATION_90
                || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            return Configuration.ORIENTATION_LANDSCAPE;
        }
        else {
            return Configuration.ORIENTATION_PORTRAIT;
        }
    }

    /**
     * Google API client connection callbacks do nothing here.
     */
    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * orig is the class of the view that was clicked. The selection is copied only to the other
     * view, so the source is not selected twice, and then the listener is told.
     */
    @Override
    public void onAugmentedOrMapClickListener(GeoElement element, Class orig) {
        if (_googleMapManager!=null && orig.equals(_googleMapManager.getClass())==false) {
            _googleMapManager.selectMarker(element);
        }
        if (_augmentedView!=null && orig.equals(_augmentedView.getClass())==false) {
            _augmentedView.selectMarker(element);
        }
        if (_geoListener!=null) _geoListener.onGeoElementClicked(element);
    }

    /**
     * Map readiness is passed straight to the listener.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        if (_geoListener!=null) _geoListener.onMapReady(map);
    }

    /**
     * Mirrors a deselect to the view that did not originate it, then tells the listener the map or
     * camera was clicked.
     */
    @Override
    public void onAugmentedOrMapMarkerDeselected(Class orig) {
        if (_googleMapManager!=null && orig.equals(_googleMapManager.getClass())==false) {
            _googleMapManager.deselectMarker();
        }
        if (_augmentedView!=null && orig.equals(_augmentedView.getClass())==false) {
            _augmentedView.deselectMarker();
        }
        if (_geoListener!=null) _geoListener.onMapOrCameraClicked();
    }

    /**
     * Resets counts so stale readings from before the pause cannot trigger a pass, and re-attaches
     * the arrow and overlay if they have no parent.
     */
    void onResume() {

        updated[0]=0;
        updated[1]=0;
        updated[2]=0;
        if (_viewsContainer!=null) {
            if (_arrowView!=null && _arrowView.getParent()==null)_viewsContainer.addView(_arrowView);
            if (_augmentedView!=null && _augmentedView.getParent()==null) _viewsContainer.addView(_augmentedView);
        }
        // Sensors and location are re-registered only after init has run.
        if (_GeoLocAugmentationActive) {

            if (setListeners("")) {
                requestLocation();
            } else {
                new AlertDialog.Builder(_context)
                        .setTitle(R.string.unusable_sensors_message)
                        .setMessage("")
                        .setPositiveButton(R.string.ok_sensors_message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                requestLocation();
                            }
                        }).show();
                // On sensor failure the map manager is not brought to the front.
                return;
            }
        }
        if (_googleMapManager != null) {
            _googleMapManager.bringToFront();
        }

    }

    /**
     * Stops sensors and location after pausing the map, so no readings arrive while paused.
     */
    void onPause() {
        updated[0]=0;
        updated[1]=0;
        updated[2]=0;
        
        if (_googleMapManager != null) {
            _googleMapManager.onPause();
        }
        unsetListeners();
        stopRequestLocation();

    }

    /**
     * Sensors and location are stopped first so no callback reaches views that are being torn
     * down.
     */
    void onDestroy() {
        updated[0]=0;
        updated[1]=0;
        updated[2]=0;
        
        unsetListeners();
        stopRequestLocation();

        if (_viewsContainer!=null) {
            _viewsContainer.removeAllViews();
        }
        if (_geoElements!=null) {
            _geoElements.clear();
            _geoElements = null;
        }

        // The fragment transaction runs before the map manager is destroyed and dropped.
        removeGoogleMapFragment();

        if (_googleMapManager != null) {
            _googleMapManager.onDestroy();
            _googleMapManager = null;
        }

        if (_augmentedView != null) {
            _augmentedView.onDestroy();
            _augmentedView = null;
        }

        System.gc();

    }

    // return lastKnown location from GPS or Network provider
    public Location getUserCurrentLocation() {
        // Any exception is printed and the method still returns whatever _userLocation holds.
        try {

            _locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
            // getting GPS status
            boolean isGPSEnabled = _locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            boolean isNetworkEnabled = _locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // With both providers disabled, nothing is requested and the previously stored fix is
            // returned.
            if (!isGPSEnabled && !isNetworkEnabled) {

            } else {

                // First get location from Network Provider
                if (isNetworkEnabled) {
                    // Subscribes to the network provider, then replays its last known fix through
                    // onLocationChanged.
                    try {
                        _locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, _minTime, _minDistance, this);
                    } catch (SecurityException ex) {
                        Log.e("BradavanGeo", "Privacy ERROR! Location access permission not granted!");
                    }
                    if (_locationManager != null) {
                        try {
                            _userLocation = _locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        } catch (SecurityException ex) {
                            Log.e("BradavanGeo", "Privacy ERROR! Location access permission not granted!");
                        }
                    }

                    // Get Longitude and Latitude
                    if (_userLocation != null) {
                        onLocationChanged(_userLocation);

                    }
                }

                // If GPS enabled, get latitude/longitude using GPS Services
                if (isGPSEnabled) {
                    // GPS is consulted only when the network gave no fix. With the network
                    // provider disabled, a fix kept from an earlier call also skips this branch.
                    if (_userLocation == null) {
                        try {
                            _locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, _minTime,_minDistance, this);
                        } catch (SecurityException ex) {
                            Log.e("BradavanGeo", "Privacy ERROR! Location access permission not granted!");
                        }
                        if (_locationManager !=null) {
                            try{
                                _userLocation = _locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            } catch (SecurityException ex) {
                                Log.e("BradavanGeo", "Privacy ERROR! Location access permission not granted!");
                            }
                        }

                        // Get Longitude and Latitude
                        if (_userLocation != null) {
                            onLocationChanged(_userLocation);
                        }
                    }
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return _userLocation;
    }

    /**
     * Ignored until the map manager exists.
     */
    public void setAutoZoomOnUser(boolean activate) {
        if (_googleMapManager != null) _googleMapManager.setAutomaticZoomOnUser(activate);
    }

    /**
     * Reports false until the map manager exists.
     */
    public boolean isAutoZoomOnUser() {
        if (_googleMapManager != null) return _googleMapManager.isAutomaticZoomOnUser();
        return false;
    }

}
