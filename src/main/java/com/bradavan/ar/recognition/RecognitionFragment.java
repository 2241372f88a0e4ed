/*
 * Owns the recognition manager and ties it to the fragment lifecycle. onCreate builds the manager
 * once and loads local markers when the native wrapper is initialized. onResume restarts
 * recognition with the last requested options and listener. onPause stops a running recognition
 * and disables it. onDestroy tears the manager down and nulls it. Other methods forward to the
 * manager, or, for tracking state, matrices and camera rendering, to static native wrapper calls.
 * Touches on the inflated view are passed to the manager.
 */
package com.bradavan.ar.recognition;

import android.app.Fragment;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bradavan.ar.R;
import com.bradavan.ar.recognition.items.Marker;

public class RecognitionFragment extends Fragment implements View.OnTouchListener {

    /**
     * Created in onCreate and set to null in onDestroy. onTouch is the only method here that
     * checks it for null.
     */
    protected RecognitionManager _recognitionManager = null;
    protected View _fragmentView = null;
    protected AssetManager asset_manager = null;
    /**
     * Kept by startRecognition so that onResume can restart the same session after a pause. This
     * field and the callback below must both be non-null for that restart to happen.
     */
    protected RecognitionOptions requestedRecognitionOptions = null;
    protected IRecognitionListener requestedRecognitionCallback = null;

    public RecognitionFragment() {

    }

    @Override
    public void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        if (_recognitionManager == null) {
            if (asset_manager == null) {
                asset_manager = getActivity().getAssets();
            }
            _recognitionManager = new RecognitionManager(getActivity(),this, asset_manager);
        }
        // The static flag is set by the constructor above when the first native init succeeds, so
        // a first successful construction also triggers the marker load. A failed init leaves the
        // flag false and skips it.
        if (RecognitionManager.NativeWrapperInitialized)
            _recognitionManager.loadLocalMarkersOnStartup(true);
        _recognitionManager.onCreate();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup parent, final Bundle savedInstanceState) {
        this._fragmentView = inflater.inflate(R.layout.fragment_bradavan_ar, parent, false);
        this._fragmentView.setOnTouchListener(this);
        return _fragmentView;
    }


    @Override
    public void onResume() {
        super.onResume();
        _recognitionManager.onResume();
        if (requestedRecognitionOptions!=null && requestedRecognitionCallback!=null) {
            // Recognition was disabled in onPause, so it is re-enabled before the stored session
            // is restarted.
            _recognitionManager.EnableRecognition();
            startRecognition(requestedRecognitionOptions, requestedRecognitionCallback);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each step is guarded by the manager's state: recognition is stopped only if it is
        // running, and disabled only if it is currently enabled.
        if (_recognitionManager.isRecognitionRunning())
            _recognitionManager.stopRecognition();
        if (_recognitionManager.IsRecognitionEnabled())
            _recognitionManager.DisableRecognition();
        _recognitionManager.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        _recognitionManager.stopRecognition();
        _recognitionManager.DisableRecognition();
        _recognitionManager.onDestroy();
        // After this point onTouch falls back to its null branch.
        _recognitionManager = null;
    }


    public boolean onTouch(View v, MotionEvent event) {
        // Without a manager the touch is still reported as handled.
        if (_recognitionManager!=null)
            return _recognitionManager.onTouch(v, event);
        else return true;
    }

    public void startRecognition(RecognitionOptions recognitionOptions, IRecognitionListener recognitionCallback) {
        // Stored even when null, so passing a null option or callback cancels the automatic
        // restart in onResume as well as this start.
        requestedRecognitionOptions = recognitionOptions;
        requestedRecognitionCallback = recognitionCallback;
        if (recognitionOptions!=null && recognitionCallback!=null) {
            _recognitionManager.EnableRecognition();
            _recognitionManager.startRecognition(recognitionOptions, recognitionCallback);
        }
    }

    public void stopRecognition() {
        _recognitionManager.stopRecognition();
    }

    public void changeRecognitionOptions(RecognitionOptions recognitionOptions) {
        _recognitionManager.changeRecognitionOptions(recognitionOptions);
    }

    public void setMarkerCacheSize(int cacheSize) {
        // Writes a static field of the manager, so the value is shared by every manager instance
        // rather than only this fragment's.
        RecognitionManager.MarkerCacheSize = cacheSize;
    }

    public boolean isRecognitionActive() {
        return _recognitionManager.isRecognitionRunning();
    }

    public static boolean isTracking() {
        // The static forwarders call the native wrapper directly and do not need the manager to
        // exist.
        return ARNativeWrapper.IsTracking();
    }

    public static Marker getCurrentMarker() {
        return ARNativeWrapper.CurrentMarker();
    }

    public static float[] getCurrentProjectionMatrix() {
        return ARNativeWrapper.ProjectionMatrix();
    }

    public static float[] getCurrentModelViewMatrix() {
        return ARNativeWrapper.ModelViewMatrix();
    }

    public static void renderCamera(int width, int height, final int screenOrientation) {
        ARNativeWrapper.RenderCameraGL(width, height, screenOrientation);
    }

    public boolean enableTorch() {
        return _recognitionManager.enableTorch();
    }

    public boolean disableTorch() {
        return _recognitionManager.disableTorch();
    }

    public void setFocusMode(String focusMode) {
        _recognitionManager.setFocusMode(focusMode);
    }

    public String getFocusMode() {
        return _recognitionManager.getFocusMode();
    }

    public String GetAppPath() {
        return RecognitionManager.getAppDataPath(getActivity());
    }

    public void DisableRecognition() {
        _recognitionManager.DisableRecognition();
    }

    public void EnableRecognition() {
        _recognitionManager.EnableRecognition();
    }

    public boolean IsRecognitionEnabled() {
        return _recognitionManager.IsRecognitionEnabled();
    }

    public int getCameraOrientation() { return _recognitionManager.getCameraOrientation(); }


}
