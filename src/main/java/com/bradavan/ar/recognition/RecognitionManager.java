/*
 * Runs a recognition session on top of the camera base class. The first instance initializes the
 * native engine, creates data folders and takes the shared cloud frame buffer; later instances
 * only re-register with the wrapper and resync markers. startRecognition records options and
 * listener, loads camera parameters from preferences or the server, and starts the native engine.
 * For tap-to-scan against global storage it also arms two timeouts that stop recognition and
 * report markerNotFound. Local misses in global mode send the current frame descriptor to a cloud
 * search. Server answers come back through the data provider callbacks, which enrich native
 * markers and pass them to the listener.
 */
package com.bradavan.ar.recognition;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.bradavan.ar.R;
import com.bradavan.ar.recognition.data.IRecognitionDataProviderListener;
import com.bradavan.ar.recognition.data.RecognitionDataProvider;
import com.bradavan.ar.recognition.data.models.Marker;
import com.bradavan.ar.recognition.items.MarkerDatabase;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class manages all the Recognition sub processes,
 * also it deals with the cloud Object recognition and arglogo recognition
 * It has to be a subclass of the CameraManager so to have the camera
 * and recognition smoothly integrated
 *
 */
public class RecognitionManager extends CameraManager implements IRecognitionDataProviderListener {
    /**
     * Tap-to-scan timeout in milliseconds. After 10 s the session ends if storage is local or at
     * least one cloud search has come back empty.
     */
    private static final int MAIN_INTERVAL = 10000;
    /**
     * Second timeout of 15 s from scheduling. Its task stops recognition and reports
     * markerNotFound unconditionally.
     */
    private static final int SERVER_RESPONSE_INTERVAL = 15000;
    /**
     * Passed once to the native init call.
     */
    private static final int LocalMarkerNotFoundEventMinIntervalMillisecs = 1000;
    /**
     * Static, so it outlives any single instance. It becomes true only after a successful native
     * init, and from then on constructors skip init and just re-register.
     */
    public static boolean NativeWrapperInitialized = false;
    public static int MarkerCacheSize = 25;
    /**
     * Ids of markers already delivered through getMarkerCallback. localMarkerFound uses this set
     * to choose between fetching marker data and reporting the marker directly. markerTrackingLost
     * removes entries, and startRecognition clears the set.
     */
    protected HashSet<String> _markerIds = new HashSet<String>();
    protected IRecognitionListener _recognitionListener;
    protected RecognitionDataProvider _dataProvider;
    protected Context _context;
    protected String _deviceId;
    private Timer _mainTimer = new Timer();
    private Timer _serverResponseTimer = new Timer();
    /**
     * Counts empty cloud answers since the last stopTimers. A positive count lets the main timer
     * end a global tap-to-scan session.
     */
    private int _cloudMarkerNotFoundCount = 0;
    private boolean _recognitionRunning;
    private RecognitionOptions _currentRecognitionOptions;
    /**
     * Static result of the native init. startRecognition finishes the activity when it is false.
     */
    private static boolean LicenceChecked = false;

    /**
     * Starts true, so a fresh manager counts as enabled until DisableRecognition is called.
     */
    private boolean _recognitionEnabled = true;

    // data for the cloud recognition
    private static ByteBuffer CloudRecognitionFrame;
    /**
     * Reused across cloud searches. It is created with capacity width*height*2 at init and
     * refilled from the shared buffer on each search.
     */
    private static StringBuilder ImageDescriptor;

    public static String getAppDataPath(Context context) {
        // The native init, the markers and log folders, and the fragment's GetAppPath all use this
        // external storage path under the package name.
        return Environment.getExternalStorageDirectory().toString() + "/Android/data/" + context.getPackageName() + "/";
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public static float getScreenInches(Context context) {  //does not take into account status and navigation bars
        final DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        // The diagonal is found from pixel counts divided by dpi on each axis. Example: 1080x1920
        // px at 440 dpi on both axes gives sqrt(2.45² + 4.36²), about 5.0 inches.
        return (float) Math.sqrt((Math.pow(dm.widthPixels / dm.xdpi, 2)) + (Math.pow(dm.heightPixels / dm.ydpi, 2)));
    }


    /**
     * inMemory only reaches the native init call, so it has no effect once the wrapper is already
     * initialized.
     */
    public RecognitionManager(Context context, Fragment fragment, AssetManager assetManager, boolean inMemory) {
        super(fragment);
        this._context = context;
        this._recognitionRunning = false;
        this._deviceId = getDeviceId(_context);
        if (!NativeWrapperInitialized) {
            // The boolean result becomes the static licence flag checked by every later
            // startRecognition.
            LicenceChecked = ARNativeWrapper.InitRecognition(assetManager, LocalMarkerNotFoundEventMinIntervalMillisecs, getAppDataPath(_context), ARNativeWrapper.CameraWidth(), ARNativeWrapper.CameraHeight(), getScreenInches(_context), ARNativeWrapper.ObjectiveCameraWidth(), ARNativeWrapper.ObjectiveCameraHeight(), inMemory);
            if (LicenceChecked) {
                NativeWrapperInitialized = true;
                File f = new File(getAppDataPath(_context) + "/markers");
                // The mkdir result is ignored, and an existing folder is left as it is.
                f.mkdir();
                f = new File(getAppDataPath(_context) + "/log");
                f.mkdir();
                //server frame data
                CloudRecognitionFrame = ARNativeWrapper.GetServerBuffer();
                // The capacity is only a starting size; localMarkerNotFound sets the exact length
                // for each search.
                ImageDescriptor = new StringBuilder(ARNativeWrapper.CameraWidth() * ARNativeWrapper.CameraHeight() * 2);
                ARNativeWrapper.SetRecognitionManager(this);
            }
            else {
                // On a failed init the activity is finished and the constructor returns early, so
                // _dataProvider stays null for this instance.
                close();
                return;
            }
        }else{
            ARNativeWrapper.SetRecognitionManager(this);
            // A later instance registers itself as the wrapper's manager in place of the previous
            // one and resyncs markers with the folder.
            ARNativeWrapper.SyncMarkersWithFolder();
        }
        if (_dataProvider == null) {
            // Created without cloud info; startRecognition supplies the info later.
            _dataProvider = new RecognitionDataProvider(context, null, this, getDeviceId(context));
        }
    }

    public RecognitionManager(Context context, Fragment fragment, AssetManager assetManager) {
        this(context, fragment, assetManager, true);
    }

    public void DisableRecognition() {
        ARNativeWrapper.DisableRecognition();
        _recognitionEnabled = false;
    }

    public void EnableRecognition() {
        ARNativeWrapper.EnableRecognition();
        _recognitionEnabled = true;
    }

    public boolean IsRecognitionEnabled() {
        return _recognitionEnabled;
    }

    public void scheduleTimers(){
        // A cancelled java.util.Timer cannot schedule again, so each timer is cancelled and
        // replaced. This restarts both countdowns from zero.
        _mainTimer.cancel();
        _mainTimer  = new Timer();
        TimerTask mainTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's background thread, so the listener receives markerNotFound
                // off the main thread. Example: global tap-to-scan with no cloud miss yet keeps
                // running past 10 s, and then the 15 s task ends it.
                if (_currentRecognitionOptions.getStorage() == RecognitionOptions.RecognitionStorage.LOCAL  || _cloudMarkerNotFoundCount>0) {
                    stopRecognition();
                    _recognitionListener.markerNotFound();
                }
            }
        };
        _mainTimer.schedule(mainTimerTask, MAIN_INTERVAL);

        _serverResponseTimer.cancel();
        _serverResponseTimer  = new Timer();
        TimerTask serverResponseTimerTask = new TimerTask() {
            @Override
            public void run() {
                stopRecognition();
                _recognitionListener.markerNotFound();
            }
        };
        _serverResponseTimer.schedule(serverResponseTimerTask, SERVER_RESPONSE_INTERVAL);
    }

    public void stopTimers() {
        _mainTimer.cancel();
        _serverResponseTimer.cancel();
        // Resetting the miss count ties it to a single timer cycle.
        _cloudMarkerNotFoundCount = 0;
    }


    private boolean getCameraParamsFromSharedPref() {
        // This read and the write in getCameraParamCallback use the same preferences file name,
        // the package name plus camera_pref.
        SharedPreferences pref = _context.getSharedPreferences(_context.getPackageName() + "camera_pref", Context.MODE_PRIVATE);
        // All four values must be present. A partial set counts as missing and leads to a server
        // request.
        if (pref.contains("camParam1") && pref.contains("camParam2") && pref.contains("camParam3") && pref.contains("camParam4")) {
            ARNativeWrapper.InitProjectionMatrix(pref.getFloat("camParam1", -1.0f), pref.getFloat("camParam2", -1.0f), pref.getFloat("camParam3", -1.0f), pref.getFloat("camParam4", -1.0f));
            return true;
        } else {
            return false;
        }
    }


    public void startRecognition(RecognitionOptions recognitionOptions, IRecognitionListener recognitionCallback) {
        // Without a successful native init the activity is finished instead of starting.
        if (!LicenceChecked) {
            close();
            return;
        }
        // Stopping a running session first also cancels its timers and resets the miss count.
        if (_recognitionRunning) {
            stopRecognition();
        }
        _recognitionRunning = true;
        _currentRecognitionOptions = recognitionOptions;
        _recognitionListener = recognitionCallback;
        if (_dataProvider == null) {
            _dataProvider = new RecognitionDataProvider(_context, recognitionOptions.getCloudInfo(), this, _deviceId);
        } else {
            _dataProvider.SetCloudRecognitionInfo(recognitionOptions.getCloudInfo());
        }
        if (!getCameraParamsFromSharedPref())
            _dataProvider.executeGetCameraParamFromServer();
        // The first argument is true for global storage; the second is always true here.
        ARNativeWrapper.StartRecognition(recognitionOptions.getStorage() != RecognitionOptions.RecognitionStorage.LOCAL, true);
        // Clearing the known ids means markers seen in an earlier session are fetched again.
        _markerIds.clear();
        // Timers are armed here only for global tap-to-scan. A later switch to tap-to-scan through
        // changeRecognitionOptions arms them whatever the storage.
        if (_currentRecognitionOptions.getMode() == RecognitionOptions.RecognitionMode.TAP_TO_SCAN && _currentRecognitionOptions.getStorage() == RecognitionOptions.RecognitionStorage.GLOBAL) {
            //schedule main timer
            scheduleTimers();
        }
    }

    public void forceMarkerSearch(String markerId) {
        // When a tap-to-scan session is running, this mode change cancels its timers before the
        // engine is pointed at the marker id.
        changeRecognitionOptions(new RecognitionOptions(RecognitionOptions.RecognitionStorage.LOCAL, RecognitionOptions.RecognitionMode.CONTINUOUS_SCAN, null));
        ARNativeWrapper.ForceMarkerSearch(markerId);
    }

    public void changeRecognitionOptions(RecognitionOptions recognitionOptions) {
        if (_recognitionRunning) {
            // Only differences reach the engine. A storage change flips the native mode, and a
            // mode change cancels or re-arms the timers.
            if (_currentRecognitionOptions.getStorage() != recognitionOptions.getStorage()) {
                ARNativeWrapper.ChangeMode(recognitionOptions.getStorage() != RecognitionOptions.RecognitionStorage.LOCAL);
            }
            if (_currentRecognitionOptions.getMode() != recognitionOptions.getMode()) {
                //we have a mode change!
                if (recognitionOptions.getMode() != RecognitionOptions.RecognitionMode.TAP_TO_SCAN) {
                    //we switch to Continuous scan so we cancel main/server timers
                    stopTimers();
                } else {
                    scheduleTimers();
                }
            }
        }
        // Stored even when recognition is not running, so the event handlers below read these
        // options until the next start replaces them.
        _currentRecognitionOptions = recognitionOptions;
    }

    public void stopRecognition() {
        stopTimers();
        ARNativeWrapper.StopRecognition();
        _recognitionRunning = false;
    }

    public boolean isRecognitionRunning() {
        return _recognitionRunning;
    }

    public void localMarkerFound(String markerId) {
        // Any local hit cancels the tap-to-scan timeouts and resets the cloud miss count.
        stopTimers();
        // For an unknown id, its data is fetched and later reaches the listener through
        // getMarkerCallback. For a known id, the native marker is reported straight away.
        if (_markerIds != null && !_markerIds.contains(markerId)) {
            if (_dataProvider != null) {
                //check local cache and call getMarkerCallback when ready
                _dataProvider.executeGetMarker(markerId, false);
            }
            if (_currentRecognitionOptions != null && _currentRecognitionOptions.getMode() == RecognitionOptions.RecognitionMode.TAP_TO_SCAN) {
                //in case we are looking for more than 1 marker in the scene, we force the search again and again
                forceMarkerSearch(markerId);
            }
        } else {
            if (_recognitionListener != null)
                _recognitionListener.markerFound(ARNativeWrapper.GetMarkerByDatabaseId(markerId));
        }
    }

    public void localMarkerNotFound() {
        // Misses are searched on the cloud only in global storage; local sessions, or no options
        // at all, ignore them.
        if (_currentRecognitionOptions == null || _currentRecognitionOptions.getStorage() == RecognitionOptions.RecognitionStorage.LOCAL) {
            return;
        }
        if (!isConnectionAvailable(_context)) {
            if (_recognitionListener != null)
                _recognitionListener.internetConnectionNeeded();
            return;
        }
        // At most one cloud request runs at a time; misses that arrive while it is pending are
        // dropped.
        if (_dataProvider != null && !_dataProvider.isFindMarkerRequestRunning() && _recognitionRunning) {
            //possibility of issue: if while we are waiting for the server, the recognition is changed Local <-> Global
            //we send another request that can find a marker in the new mode
            int curSize = ARNativeWrapper.UpdateServerBuffer();
            // A size of zero means there is no descriptor to send.
            if (curSize == 0)
                return;
            // Each byte of the shared buffer is copied into one char, then the buffer is rewound
            // so the next copy starts at index 0. Example: a curSize of 3 reads bytes 0 to 2.
            ImageDescriptor.setLength(curSize);
            for (int i = 0; i < curSize; i++)
                ImageDescriptor.setCharAt(i, (char) CloudRecognitionFrame.get());
            ((Buffer) CloudRecognitionFrame).position(0);
            _dataProvider.executeFindMarkerRequest(ImageDescriptor);
            //notifies the app we are searching on the cloud (can be used to activate progress bars, etc...)
            _recognitionListener.executingCloudSearch();
        }
    }

    public void markerTrackingLost(String markerId) {
        // The listener is told before the id is removed, so if the marker is found again its data
        // is fetched again.
        _recognitionListener.markerTrackingLost(markerId);
        _markerIds.remove(markerId);
    }

    public void markerEngineToUpdate(String markerId) {
        _recognitionListener.markerEngineToUpdate(markerId);
    }

    public void ARLogoFound(String markerId, int logoId) {
        if (_recognitionListener != null) {
            _recognitionListener.ARLogoFound(markerId, logoId);
        }
    }

    @Override
    public void getMarkerCallback(Marker marker) {
        if (marker != null) {
            //THIS IS A NEW ONE
            com.bradavan.ar.recognition.items.Marker objMarker = ARNativeWrapper.GetMarkerByDatabaseId(marker.getMarkerId());
            objMarker.setCustomData(marker.getCustomData());
            objMarker.setDatabase(new MarkerDatabase(marker.getDatabase().getCode(), marker.getDatabase().getCustomData()));
            objMarker.setArLogoEnabled(marker.isArLogoEnabled());
            _markerIds.add(marker.getMarkerId());
            _recognitionListener.markerFound(objMarker);
        }
    }

    @Override
    public void getCameraParamCallback(double[] params) {
        // A value of -1.0 in the first slot means no parameters. Nothing is stored then, so the
        // next start asks the server again.
        if (params[0] != -1.0) {
            ARNativeWrapper.InitProjectionMatrix((float) params[0], (float) params[1], (float) params[2], (float) params[3]);
            Log.e("CAMERAMATRIX", "CAMERAMATRIX: " + params[0] + "," + params[1] + "," + params[2] + "," + params[3]);
            SharedPreferences pref = _context.getSharedPreferences(_context.getPackageName() + "camera_pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = pref.edit();
            edit.putFloat("camParam1", (float) params[0]);
            edit.putFloat("camParam2", (float) params[1]);
            edit.putFloat("camParam3", (float) params[2]);
            edit.putFloat("camParam4", (float) params[3]);
            // commit writes synchronously, so the values are saved before the next
            // startRecognition reads them.
            edit.commit();
        }
    }

    @Override
    public void findSimilarMarkerCallback(String[] markerIds) {

    }


    public void findMarkerCallback(Marker marker) {
        if (marker == null) {
            //marker not found
            //server search failed!
            _cloudMarkerNotFoundCount++;
            // Each empty answer raises the count that the 10 s main timer checks.
            _recognitionListener.cloudMarkerNotFound();
        } else {
            _dataProvider.checkLocalMarkerCache(marker.getMarkerId(), true, _context);
        }
    }

    @Override
    public boolean isConnectionAvailable(Context context) {
        // Delegates to the listener, so startRecognition must have set one first.
        return _recognitionListener.isConnectionAvailable(context);
    }

    public void loadLocalMarkersOnStartup(boolean multiThread) {
        // Loads both the regular and the 3D local markers through the data provider, using the
        // same threading choice.
        _dataProvider.loadLocalMarkersOnStartup(multiThread);
        _dataProvider.loadLocalMarkers3DOnStartup(multiThread);
    }

    public static void syncMarkersWithFolder() {
        ARNativeWrapper.SyncMarkersWithFolder();
    }

    public void close() {
        // finish activity
        ((Activity) _context).finish();
    }

    public void closeWithAlert() {
        // Shows the invalid licence dialog, and finishes the activity when Ok is pressed.
        AlertDialog.Builder builder = new AlertDialog.Builder(_context);
        builder.setTitle(R.string.invalid_licence_title);
        builder.setMessage(R.string.invalid_licence_message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((Activity)_context).finish();
            }
        });
        builder.show();
    }

}
