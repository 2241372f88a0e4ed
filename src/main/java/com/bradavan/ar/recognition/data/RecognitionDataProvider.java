/*
 * Moves marker data between a cloud service, a local store and native code for image recognition.
 * Each public execute method builds a one-shot request object: its execute() either answers from
 * local data or starts a cloud call, and its onResponse() stores the result and reports to a
 * listener. Five of the six execute methods also set a busy flag that onResponse() later clears,
 * and a repeat call of that kind is ignored while the flag is set. Downloaded markers pass through
 * saveLocalMarker, which hands the descriptor to native code or writes a .dat file and then
 * records the marker locally. Multi-marker syncs run as chains in which each step starts the next
 * only after its own response.
 */
package com.bradavan.ar.recognition.data;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.bradavan.ar.recognition.ARNativeWrapper;
import com.bradavan.ar.recognition.RecognitionManager;
import com.bradavan.ar.recognition.data.models.CloudResponse;
import com.bradavan.ar.recognition.data.models.Marker;
import com.bradavan.ar.recognition.data.models.MarkerSyncRequestData;
import com.bradavan.ar.recognition.data.models.MarkerSyncResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RecognitionDataProvider {

    /**
     * One step of the static SyncMarkers chain. It is static and carries its own provider in
     * _dataP because SyncMarkers has no instance to work with. Unlike the inner-class variant, it
     * touches no busy flag, so several such chains can run at once.
     */
    private static class SyncMarkersProcessMarkers implements IDownloadCallback {
        private RecognitionDataProvider _dataP = null;
        private int _operationsCount = 0;
        private int _operationIndex = 0;
        private List<String> _markersIds = null;
        private IMarkerProgressListener _listener = null;
        private boolean _isRecognitionManagerRunning = false;

        SyncMarkersProcessMarkers(boolean isRecognitionManagerRunning, IMarkerProgressListener listener, List<String> markersIds, int operationIndex, int operationsCount, RecognitionDataProvider dataP) {
            _isRecognitionManagerRunning = isRecognitionManagerRunning;
            _listener = listener;
            _operationsCount = operationsCount;
            _markersIds = markersIds;
            _operationIndex = operationIndex;
            _dataP = dataP;
        }

        /**
         * Asks the cloud for the marker at the current index, with its descriptor. The answer
         * arrives in onResponse on this same object.
         */
        public void execute() {
            _dataP._cloudRecognitionService.getMarker(_markersIds.get(_operationIndex), true, this);
        }

        /**
         * Saves the marker on success. On failure it asks the listener whether to cancel. If not
         * cancelled, it reports progress with a null marker and still moves on to the next id, so
         * one failed download does not stop the chain.
         */
        public void onResponse(CloudResponse response) {
            Marker marker = null;
            if (response.isSuccess()) {
                marker = (Marker) response.getDataObject();
                if (marker != null) {
                    // Overwrite is true, so an existing descriptor file is replaced.
                    _dataP.saveLocalMarker(marker, _isRecognitionManagerRunning, true);
                }
            } else {
                // The listener may set cancel.Value to true inside onProgressError to stop the
                // chain after this step.
                IMarkerProgressListener.Ref<Boolean> cancel = new IMarkerProgressListener.Ref<Boolean>(false);
                if (_listener != null) {
                    _listener.onProgressError(response.getErrorMessage(), cancel);
                }
                if (cancel.Value) {
                    if (_listener != null) {
                        _listener.onComplete(false, "[syncLocalMarkers] downloadMarkerError: cancelled execution of download task!");
                    }
                    return;
                }
            }
            // Progress is taken before the index moves on, so it counts finished steps before this
            // one. With 4 ids the steps report 0, 25, 50 and 75, then onComplete(true) follows;
            // 100 is never reported.
            double progress = (double) _operationIndex / _operationsCount * 100.0d;
            if (_listener != null) {
                _listener.onProgressChange(progress, marker);
            }
            _operationIndex++;
            if (_operationIndex < _markersIds.size()) {
                // Starts a fresh step object with the next index instead of looping, because each
                // download completes through its own callback.
                new SyncMarkersProcessMarkers(_isRecognitionManagerRunning, _listener, _markersIds, _operationIndex, _operationsCount, _dataP).execute();
            } else if (_listener != null) {
                _listener.onComplete(true, null);
            }
        }
    }

    protected Context _context = null;
    /**
     * Single-entry cache of the last marker resolved by GetMarker. Each GetMarker result replaces
     * it, including a null result.
     */
    protected Marker _cachedMarker = null;
    /**
     * Busy flags, one per request kind. Each is set by its execute method and cleared when that
     * request finishes, which keeps only one request of each kind in flight.
     */
    private boolean _executeGetCameraParamFromServer = false;
    private boolean _executeGetMarkerRequestRunning = false;
    private boolean _executeSyncLocalMarkersRunning = false;
    private boolean _findMarkerRequestRunning = false;
    private boolean _findSimilarMarkerRequestRunning = false;
    protected String _deviceId = null;
    protected CloudRecognitionService _cloudRecognitionService = null;
    protected IRecognitionDataProviderListener _dataProviderListener = null;
    protected LocalRecognitionService _localRecognitionService = null;

    /**
     * Fetches calibration data for this device model. It always ends by passing a four-element
     * array to the listener.
     */
    private class GetCameraParamFromServer implements IDownloadCallback {
        GetCameraParamFromServer() {
        }

        public void execute() {
            RecognitionDataProvider.this._cloudRecognitionService.getCalibrationData(Build.MODEL, this);
        }

        public void onResponse(CloudResponse response) {
            // Stays all -1.0 unless the cloud call succeeds and the decoded data is exactly 20
            // bytes. This covers an uncalibrated device, a length mismatch or a JSON error.
            double[] cameraParams = { -1.0d,-1.0d, -1.0d, -1.0d };
            if (response.isSuccess()) {
                JSONObject calibration = (JSONObject) response.getDataObject();
                try {
                    byte[] encCalibParams = Base64.decode(calibration.getString("data"), Base64.NO_WRAP);
                    if (encCalibParams.length == 20) {
                        float[] calibParams = new float[4];
                        // The native call fills calibParams from the encoded bytes, and its float
                        // values are then widened into the double array.
                        ARNativeWrapper.DecryptCalibParams(encCalibParams, calibParams);
                        cameraParams[0] = calibParams[0];
                        cameraParams[1] = calibParams[1];
                        cameraParams[2] = calibParams[2];
                        cameraParams[3] = calibParams[3];
                    }
                } catch (JSONException e) {
                    Log.e("GetCameraParams", "exception: " + e.getStackTrace().toString());
                }
            } else {
                Log.e("GetCameraParams", "device not calibrated");
            }
            // The flag is cleared before the callback, so the listener may start a new calibration
            // request from inside getCameraParamCallback.
            RecognitionDataProvider.this._executeGetCameraParamFromServer = false;
            RecognitionDataProvider.this._dataProviderListener.getCameraParamCallback(cameraParams);
        }
    }

    /**
     * Resolves one marker in this order: the cached marker, then the local store, then the cloud.
     */
    private class GetMarker implements IDownloadCallback {
        private String _markerId = null;
        private boolean _getDescriptor = false;

        GetMarker(String markerId, boolean getDescriptor) {
            _markerId = markerId;
            _getDescriptor = getDescriptor;
        }

        public void execute() {
            // Cache hit: answers at once with no local or network access.
            if (_cachedMarker != null && _cachedMarker.getMarkerId().equals(_markerId)) {
                _dataProviderListener.getMarkerCallback(_cachedMarker);
                _executeGetMarkerRequestRunning = false;
                return;
            }
            Marker marker = _localRecognitionService.getMarker(_markerId);
            // Offline, or a local copy that does not need syncing, is answered from the local
            // store. If the device is offline and the marker is not stored locally, the callback
            // receives null.
            if (!_dataProviderListener.isConnectionAvailable(_context) || (marker != null && !marker.needToSync())) {
                _cachedMarker = marker;
                _dataProviderListener.getMarkerCallback(_cachedMarker);
                _executeGetMarkerRequestRunning = false;
                return;
            }
            _cloudRecognitionService.getMarker(_markerId, _getDescriptor, this);
        }

        public void onResponse(CloudResponse response) {
            // Read again here so that a failed cloud call falls back to whatever the local store
            // holds.
            Marker localMarker = _localRecognitionService.getMarker(_markerId);
            if (response.isSuccess()) {
                Marker serverMarker = (Marker) response.getDataObject();
                // A missing or unpublished marker on the server removes the local copy, and the
                // caller then receives null.
                if (serverMarker == null || !serverMarker.isPublished()) {
                    if (localMarker != null) {
                        _localRecognitionService.deleteMarker(_context, localMarker.getMarkerId());
                    }
                    localMarker = null;
                } else {
                    // With a descriptor, saveLocalMarker replaces the descriptor through native
                    // code and saves the record. Without one, only the record is saved, passed as
                    // an update when a local copy already existed.
                    if (_getDescriptor) {
                        saveLocalMarker(serverMarker, true, true);
                    } else {
                        _localRecognitionService.saveMarker(serverMarker, localMarker != null);
                    }
                    localMarker = serverMarker;
                }
            }
            _cachedMarker = localMarker;
            _dataProviderListener.getMarkerCallback(_cachedMarker);
            // The flag is cleared after the callback, so a new executeGetMarker made inside
            // getMarkerCallback is still ignored.
            _executeGetMarkerRequestRunning = false;
        }
    }

    /**
     * Forces a download of one marker with its descriptor, whatever the local state. It has no
     * busy flag, and every path ends in exactly one success or error callback.
     */
    private class SyncMarker implements IDownloadCallback {
        private String _markerId = null;
        private ISyncMarkerCallback _syncMarkerCallback = null;

        SyncMarker(String markerId, ISyncMarkerCallback syncMarkerCallback) {
            _markerId = markerId;
            _syncMarkerCallback = syncMarkerCallback;
        }

        public void execute() {
            if (_dataProviderListener.isConnectionAvailable(_context)) {
                _cloudRecognitionService.getMarker(_markerId, true, this);
            } else {
                _syncMarkerCallback.onSyncMarkerError("SyncMarker Error: Connection not available!");
            }
        }

        public void onResponse(CloudResponse response) {
            if (response.isSuccess()) {
                Marker m = (Marker) response.getDataObject();
                if (m != null) {
                    saveLocalMarker(m, true, true);
                    _syncMarkerCallback.onSyncMarkerSuccess(m);
                    return;
                }
                _syncMarkerCallback.onSyncMarkerError("SyncMarker Error: Response dont't have a marker!");
                return;
            }
            _syncMarkerCallback.onSyncMarkerError("SyncMarker Error: " + response.getErrorMessage());
        }
    }

    /**
     * Brings the whole local marker set in line with the server. It first sends local sync data
     * and then processes the server's lists of markers to delete, update and download.
     */
    private class SyncLocalMarkers implements IDownloadCallback {
        private IMarkerProgressListener _listener = null;
        private boolean _isRecognitionManagerRunning = false;

        SyncLocalMarkers(boolean isRecognitionManagerRunning, IMarkerProgressListener listener) {
            _isRecognitionManagerRunning = isRecognitionManagerRunning;
            _listener = listener;
        }

        public void execute() {
            try {
                // Cleans up obsolete local data first, so this runs even when the device turns out
                // to be offline.
                LocalRecognitionService.deleteObsoleteLocalData(_context,true,false);

                if (!_dataProviderListener.isConnectionAvailable(_context)) {
                    if (_listener != null) {
                        _listener.onComplete(false, "SyncLocalMarkers: Connection not available!");
                    }
                    _executeSyncLocalMarkersRunning = false;
                    return;
                }

                HashMap<String, MarkerSyncRequestData> markersSyncRequestData = _localRecognitionService.getMarkersSyncRequestData();
                // Caps how many markers the server may send back: the request entries plus the
                // cache size, minus the markers already stored, never below 0. With 10 entries, a
                // cache size of 50 and 55 stored markers, the cap is 5. A cap of 0 ends the sync
                // with an error.
                int maxToSync = Math.max((markersSyncRequestData.size() + RecognitionManager.MarkerCacheSize) - _localRecognitionService.getLocalMarkersCount(), 0);
                if (maxToSync == 0) {
                    if (_listener != null) {
                        _listener.onComplete(false, "SyncLocalMarkers: Too many markers to sync!");
                    }
                    _executeSyncLocalMarkersRunning = false;
                    return;
                }
                _cloudRecognitionService.getMarkersToSync(markersSyncRequestData, maxToSync, this);
            } catch (Exception e) {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                String exceptionAsString = e.getMessage() + sw.toString();
                if (_listener != null) {
                    _listener.onComplete(false, exceptionAsString);
                }
                _executeSyncLocalMarkersRunning = false;
            }
        }

        public void onResponse(CloudResponse response) {
            if (response.isSuccess()) {
                MarkerSyncResponse markerSyncResponse = (MarkerSyncResponse) response.getDataObject();
                // Deletions are applied before any download starts.
                _localRecognitionService.deleteMarkers(_context, markerSyncResponse.getMarkersToDelete(), _isRecognitionManagerRunning);
                // Updates are queued ahead of downloads, and all of them share one progress
                // sequence.
                List<String> idsToProcess = new ArrayList<>();

                if (markerSyncResponse.getMarkersToUpdate() != null) {
                    for (int i = 0; i < markerSyncResponse.getMarkersToUpdate().length; i++) {
                        idsToProcess.add(markerSyncResponse.getMarkersToUpdate()[i]);
                    }
                }

                if (markerSyncResponse.getMarkersToDownload() != null) {
                    for (int i = 0; i < markerSyncResponse.getMarkersToDownload().length; i++) {
                        idsToProcess.add(markerSyncResponse.getMarkersToDownload()[i]);
                    }
                }

                if (idsToProcess.size() > 0) {
                    // Each step creates the next step with index + 1, so only one marker request
                    // is in flight at a time. The running flag stays set until the last step or a
                    // cancel clears it. The number of ids queued, updates plus downloads, is the
                    // denominator for every progress value in the chain.
                    new SyncLocalMarkersProcessMarkers(_isRecognitionManagerRunning, _listener, idsToProcess, 0, idsToProcess.size()).execute();
                    return;
                } else if (_listener != null) {
                    _listener.onComplete(true, null);
                }
            } else if (_listener != null) {
                _listener.onComplete(false, response.getErrorMessage());
            }
            // Reached only when no chain was started. A started chain clears the flag itself.
            _executeSyncLocalMarkersRunning = false;
        }
    }

    /**
     * One step of the instance sync chain. It is the same as SyncMarkersProcessMarkers, except
     * that it owns _executeSyncLocalMarkersRunning and clears it on cancel or after the last step.
     */
    private class SyncLocalMarkersProcessMarkers implements IDownloadCallback {
        private int _operationsCount = 0;
        private int _operationIndex = 0;
        private List<String> _markersIds = null;
        private IMarkerProgressListener _listener = null;
        private boolean _isRecognitionManagerRunning = false;

        SyncLocalMarkersProcessMarkers(boolean isRecognitionManagerRunning, IMarkerProgressListener listener, List<String> markersIds, int operationIndex, int operationsCount) {
            _isRecognitionManagerRunning = isRecognitionManagerRunning;
            _listener = listener;
            _operationsCount = operationsCount;
            _markersIds = markersIds;
            _operationIndex = operationIndex;
        }

        public void execute() {
            _cloudRecognitionService.getMarker(_markersIds.get(_operationIndex), true, this);
        }

        /**
         * A failed download that is not cancelled reports progress with a null marker and goes on
         * to the next id.
         */
        public void onResponse(CloudResponse response) {
            Marker marker = null;
            if (response.isSuccess()) {
                marker = (Marker) response.getDataObject();
                if (marker != null) {
                    saveLocalMarker(marker, _isRecognitionManagerRunning, true);
                }
            } else {
                IMarkerProgressListener.Ref<Boolean> cancel = new IMarkerProgressListener.Ref<Boolean>(false);
                if (_listener != null) {
                    _listener.onProgressError(response.getErrorMessage(), cancel);
                }
                if (cancel.Value) {
                    if (_listener != null) {
                        _listener.onComplete(false, "[syncLocalMarkers] downloadMarkerError: cancelled execution of download task!");
                    }
                    _executeSyncLocalMarkersRunning = false;
                    return;
                }
            }
            // Computed from the index before increment. With 2 ids it reports 0 and then 50 before
            // onComplete(true).
            double progress = (double) _operationIndex / _operationsCount * 100.0d;
            if (_listener != null) {
                _listener.onProgressChange(progress, marker);
            }
            _operationIndex++;
            if (_operationIndex < _markersIds.size()) {
                new SyncLocalMarkersProcessMarkers(_isRecognitionManagerRunning, _listener, _markersIds, _operationIndex, _operationsCount).execute();
                return;
            }
            if (_listener != null) {
                _listener.onComplete(true, null);
            }
            _executeSyncLocalMarkersRunning = false;
        }
    }

    /**
     * Sends a camera image to the cloud for recognition. A recognized marker is saved locally, and
     * findMarkerCallback always fires, with null when nothing was found or the call failed.
     */
    private class FindMarkerRequest implements IDownloadCallback {
        private StringBuilder _imageBase64 = null;

        FindMarkerRequest(StringBuilder image) {
            _imageBase64 = image;
        }

        public void execute() {
            // The builder is turned into a string here, not in the constructor, so its content at
            // execute time is what gets sent.
            _cloudRecognitionService.findMarker(_imageBase64.toString(), this);
        }

        public void onResponse(CloudResponse response) {
            Marker returnMarker = null;
            if (response.isSuccess()) {
                Marker marker = (Marker) response.getDataObject();
                if (marker != null) {
                    saveLocalMarker(marker, true, true);
                    returnMarker = marker;
                }
            }
            _dataProviderListener.findMarkerCallback(returnMarker);
            _findMarkerRequestRunning = false;
        }
    }

    /**
     * Asks the cloud for ids of similar markers. The image text is copied at construction, so
     * later changes to the builder have no effect.
     */
    private class FindSimilarMarkersRequest implements IDownloadCallback {
        private String _imageBase64 = null;

        FindSimilarMarkersRequest(StringBuilder image) {
            _imageBase64 = image.toString();
        }

        public void execute() {
            _cloudRecognitionService.findSimilarMarker(_imageBase64, this);
        }

        public void onResponse(CloudResponse response) {
            // The callback fires only on success with a non-null id array. Otherwise the caller
            // hears nothing, and only the busy flag is cleared.
            if (response.isSuccess()) {
                String[] markersIds = (String[]) response.getDataObject();
                if (markersIds != null) {
                    _dataProviderListener.findSimilarMarkerCallback(markersIds);
                }
            }
            _findSimilarMarkerRequestRunning = false;
        }
    }

    /**
     * Leaves every service null. SetCloudRecognitionInfo therefore creates the cloud service when
     * it is missing.
     */
    protected RecognitionDataProvider() {
    }

    public RecognitionDataProvider(Context context, CloudRecognitionInfo cloudRecognitionInfo, IRecognitionDataProviderListener listener, String deviceId) {
        _context = context;
        _dataProviderListener = listener;
        _cloudRecognitionService = new CloudRecognitionService(cloudRecognitionInfo, deviceId, context);
        _localRecognitionService = new LocalRecognitionService(context);
        _cachedMarker = null;
        _deviceId = deviceId;
    }

    /**
     * Updates the existing cloud service in place, or creates one with the stored device id and
     * context.
     */
    public void SetCloudRecognitionInfo(CloudRecognitionInfo cloudRecognitionInfo) {
        if (_cloudRecognitionService != null) {
            _cloudRecognitionService.SetCloudRecognitionInfo(cloudRecognitionInfo);
        } else {
            _cloudRecognitionService = new CloudRecognitionService(cloudRecognitionInfo, _deviceId, _context);
        }
    }

    public boolean isFindMarkerRequestRunning() {
        return _findMarkerRequestRunning;
    }

    /**
     * Ignored while a previous find is still waiting for its response.
     */
    public void executeFindMarkerRequest(StringBuilder image) {
        if (!_findMarkerRequestRunning) {
            _findMarkerRequestRunning = true;
            new FindMarkerRequest(image).execute();
        }
    }

    public boolean isFindSimilarMarkerRequestRunning() {
        return _findSimilarMarkerRequestRunning;
    }

    public void executeFindSimilarMarkerRequest(StringBuilder image) {
        if (!_findSimilarMarkerRequestRunning) {
            _findSimilarMarkerRequestRunning = true;
            new FindSimilarMarkersRequest(image).execute();
        }
    }

    public void executeGetMarker(String markerId, boolean getDescriptor) {
        if (!_executeGetMarkerRequestRunning) {
            _executeGetMarkerRequestRunning = true;
            new GetMarker(markerId, getDescriptor).execute();
        }
    }

    /**
     * Writes the descriptor bytes to <markerId>.dat under the app data "markers" folder. The
     * folder is created if needed and any old file is deleted first. Write errors are printed and
     * not passed to the caller.
     */
    public static void saveLocalMarkerFile(Context context, String markerId, byte[] descriptor) {
        String filename = markerId + ".dat";
        String outputFolder = RecognitionManager.getAppDataPath(context) + "markers";
        File dirFile = new File(outputFolder);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        File file = new File(outputFolder + "/" + filename);
        if (file.exists()) {
            file.delete();
        }
        try {
            FileOutputStream fOut = new FileOutputStream(file, false);
            fOut.write(descriptor);
            fOut.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores a marker's descriptor and record. With overwrite false, nothing happens if the .dat
     * file already exists. When recognition is running, the base64 descriptor goes to native code.
     * Otherwise it is decoded and written to disk.
     */
    public void saveLocalMarker(Marker marker, boolean isRecognitionManagerRunning, boolean overwrite) {
        String markerPath = RecognitionManager.getAppDataPath(_context) + "markers/" + marker.getMarkerId() + ".dat";
        File file = new File(markerPath);

        if (overwrite || !file.exists()) {
            if (isRecognitionManagerRunning) {
                ARNativeWrapper.SaveLocalMarker(marker.getMarkerId(), marker.getMarkerDescriptor());
            } else {
                saveLocalMarkerFile(_context, marker.getMarkerId(), Base64.decode(marker.getMarkerDescriptor(), Base64.NO_WRAP));
            }
            // run() is called directly, so the record is saved on the current thread before this
            // method returns. The update flag is true when the store already has this id.
            new Runnable() {
                public void run() {
                    _localRecognitionService.saveMarker(marker,_localRecognitionService.getMarker(marker.getMarkerId()) != null);
                }
            }.run();
        }
    }

    /**
     * Imports marker JSON files bundled in the assets "markers" folder. It saves each one without
     * overwriting, so descriptors already on disk are kept.
     */
    public void loadLocalMarkersOnStartup(boolean isRecognitionManagerRunning) {
        AssetManager assets = _context.getAssets();

        // Creates the package folder and its markers subfolder under external storage. The results
        // of mkdirs are not checked.
        File sdCard = Environment.getExternalStorageDirectory();
        File sdcardPath = new File(sdCard.toString(), "/Android/data");
        File filePath = new File(sdcardPath, _context.getPackageName());
        File f = new File(filePath, "markers");

        //noinspection ResultOfMethodCallIgnored
        filePath.mkdirs();
        //noinspection ResultOfMethodCallIgnored
        f.mkdirs();
        // One try covers the whole loop, so a bad asset or JSON parse error skips every file after
        // it.
        try {
            String[] fileNames = assets.list("markers");

            for (String fileName : fileNames) {
                InputStream is = assets.open("markers/" + fileName);
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                int nRead;
                byte[] data = new byte[1024];
                while ((nRead = is.read(data)) != -1) {
                    byteArrayOutputStream.write(data, 0, nRead);
                }

                is.close();
                // toString decodes the bytes with the platform default charset before JSON
                // parsing.
                String jsonString = byteArrayOutputStream.toString();

                JSONObject marker = new JSONObject(jsonString);
                Marker m = _cloudRecognitionService.getMarkerFromJSON(marker);
                saveLocalMarker(m, isRecognitionManagerRunning, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Copies every file in the assets "markers3D" folder byte for byte into the external storage
     * markers3D folder, replacing existing files.
     */
    public void loadLocalMarkers3DOnStartup(boolean isRecognitionManagerRunning) {
        AssetManager assets = _context.getAssets();

        File sdCard = Environment.getExternalStorageDirectory();
        File sdcardPath = new File(sdCard.toString(), "/Android/data");
        File filePath = new File(sdcardPath, _context.getPackageName());
        File f = new File(filePath, "markers3D");

        //noinspection ResultOfMethodCallIgnored
        filePath.mkdirs();
        //noinspection ResultOfMethodCallIgnored
        f.mkdirs();

        try {
            String[] fileNames = assets.list("markers3D");

            for (String fileName : fileNames) {
                InputStream is = assets.open("markers3D/" + fileName);
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                int nRead;
                byte[] data = new byte[1024];
                while ((nRead = is.read(data)) != -1) {
                    byteArrayOutputStream.write(data, 0, nRead);
                }

                is.close();

                byte[] bytesData = byteArrayOutputStream.toByteArray();

                File file = new File(f.toString() + "/" + fileName);
                if (file.exists()) {
                    file.delete();
                }

                // A failed write is caught per file, so the remaining files are still copied. A
                // failed read ends the loop.
                try {
                    FileOutputStream fOut = new FileOutputStream(file, false);
                    fOut.write(bytesData);

                    fOut.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Ignored while an earlier sync is still running. The listener then gets no completion for
     * this call.
     */
    public void executeSyncLocalMarkers(boolean isRecognitionManagerRunning, IMarkerProgressListener listener) {
        if (!_executeSyncLocalMarkersRunning) {
            _executeSyncLocalMarkersRunning = true;
            new SyncLocalMarkers(isRecognitionManagerRunning, listener).execute();
        }
    }

    /**
     * Trims the local cache down to MarkerCacheSize by deleting the oldest markers. With 55 stored
     * and a cache size of 50, 5 are deleted. When the count is under the limit, 0 is passed. The
     * marker id and updateRecognition are passed through to the local service.
     */
    public void checkLocalMarkerCache(String markerId, boolean updateRecognition, Context context) {
        _localRecognitionService.deleteOldestMarkers(Math.max(_localRecognitionService.getLocalMarkersCount() - RecognitionManager.MarkerCacheSize, 0), markerId, updateRecognition, context);
    }

    /**
     * Uses cloud info built from an empty string array.
     */
    public static void SyncMarkers(Context context, String[] markerIds, String[] markerIdsToDelete, IMarkerProgressListener listener) throws Exception {
        SyncMarkers(context, markerIds, markerIdsToDelete, new CloudRecognitionInfo(new String[0]), listener);
    }

    /**
     * Runs a standalone sync with a temporary provider that has no data-provider listener.
     * Descriptors are written as files because the running flag is false.
     */
    public static void SyncMarkers(Context context, String[] markerIds, String[] markerIdsToDelete, CloudRecognitionInfo cloudRecognitionInfo, IMarkerProgressListener listener) throws Exception {
        RecognitionDataProvider dataP = new RecognitionDataProvider(context, cloudRecognitionInfo, null, RecognitionManager.getDeviceId(context));
        // Runs before any deletion, so an exception here leaves local data untouched.
        ARNativeWrapper.CheckLicense(context.getAssets());
        dataP._localRecognitionService.deleteMarkers(context, markerIdsToDelete, false);
        // Taken from the input array, so it equals the list size and the last reported progress is
        // below 100.
        int operationsCount = markerIds.length;
        List<String> markersIds = new ArrayList<>();
        for (String markerId : markerIds) {
            markersIds.add(markerId);
        }
        // An empty id array completes successfully at once, without contacting the cloud.
        if (markersIds.size() > 0) {
            new SyncMarkersProcessMarkers(false, listener, markersIds, 0, operationsCount, dataP).execute();
        } else if (listener != null) {
            listener.onComplete(true, null);
        }
    }

    public void executeSyncMarker(String markerId, ISyncMarkerCallback syncMarkerCallback) {
        new SyncMarker(markerId, syncMarkerCallback).execute();
    }

    /**
     * Ignored while a calibration request is pending. Because the flag is cleared before the
     * callback, a retry from inside the callback is allowed.
     */
    public void executeGetCameraParamFromServer() {
        if (!_executeGetCameraParamFromServer) {
            _executeGetCameraParamFromServer = true;
            new GetCameraParamFromServer().execute();
        }
    }
}
