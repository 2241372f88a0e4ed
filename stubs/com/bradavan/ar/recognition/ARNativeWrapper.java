/*
 * Stand-in for the native recognition engine, a JNI library that can't be had here. It has the
 * static members that the project calls. Its licence calls always refuse: InitRecognition returns
 * false and CheckLicense throws. DecryptCalibParams decrypts nothing. The rest keeps plain state so
 * that the project's code runs: a marker is "seen" when a camera frame's bytes begin with its
 * descriptor's bytes.
 */
package com.bradavan.ar.recognition;

import android.content.res.AssetManager;
import android.opengl.Matrix;
import android.util.Base64;

import com.bradavan.ar.recognition.items.Marker;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ARNativeWrapper {

    private static int _cameraWidth = 640;
    private static int _cameraHeight = 480;
    private static boolean _enabled = false;
    private static boolean _started = false;
    private static boolean _cloudMode = false;
    private static final Map<String, byte[]> _descriptors = new HashMap<String, byte[]>();
    private static final Map<String, Marker> _markers = new HashMap<String, Marker>();
    private static String _trackedId = null;
    private static final float[] _projectionMatrix = new float[16];
    private static final float[] _modelViewMatrix = new float[16];
    private static ByteBuffer _serverBuffer = null;
    private static byte[] _lastFrame = null;
    private static RecognitionManager _manager = null;

    public static boolean InitRecognition(AssetManager assetManager, int notFoundIntervalMillisecs, String appPath, int cameraWidth, int cameraHeight, float screenInches, int objectiveCameraWidth, int objectiveCameraHeight, boolean inMemory) {
        return false;
    }

    public static void CheckLicense(AssetManager assetManager) throws Exception {
        throw new Exception("Invalid licence");
    }

    public static void DecryptCalibParams(byte[] encrypted, float[] params) {
    }

    public static int CameraWidth() { return _cameraWidth; }

    public static int CameraHeight() { return _cameraHeight; }

    public static int ObjectiveCameraWidth() { return 1280; }

    public static int ObjectiveCameraHeight() { return 960; }

    public static void SetCameraOriginalSize(int width, int height) {
        _cameraWidth = width;
        _cameraHeight = height;
    }

    public static void SetRecognitionManager(RecognitionManager manager) { _manager = manager; }

    public static void EnableRecognition() { _enabled = true; }

    public static void DisableRecognition() { _enabled = false; }

    public static void StartRecognition(boolean cloudMode, boolean reset) {
        _started = true;
        _cloudMode = cloudMode;
    }

    public static void StopRecognition() {
        _started = false;
        _trackedId = null;
    }

    public static void ChangeMode(boolean cloudMode) { _cloudMode = cloudMode; }

    public static void ForceMarkerSearch(String markerId) {
    }

    public static void SaveLocalMarker(String markerId, String descriptorBase64) {
        _descriptors.put(markerId, Base64.decode(descriptorBase64, Base64.NO_WRAP));
        _markers.put(markerId, new Marker(markerId));
    }

    public static void DeleteLocalMarker(String markerId, boolean permanent) {
        _descriptors.remove(markerId);
        _markers.remove(markerId);
    }

    /**
     * Holds every markers/<id>.dat under the app data path of the registered manager.
     */
    public static void SyncMarkersWithFolder() {
        if (_manager == null)
            return;
        File[] files = new File(RecognitionManager.getAppDataPath(_manager._context) + "markers").listFiles();
        if (files == null)
            return;
        for (File f : files) {
            String name = f.getName();
            if (!name.endsWith(".dat"))
                continue;
            String markerId = name.substring(0, name.length() - 4);
            try {
                _descriptors.put(markerId, Files.readAllBytes(f.toPath()));
                if (!_markers.containsKey(markerId))
                    _markers.put(markerId, new Marker(markerId));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static Marker GetMarkerByDatabaseId(String markerId) { return _markers.get(markerId); }

    public static boolean IsTracking() { return _trackedId != null; }

    public static Marker CurrentMarker() { return _trackedId == null ? null : _markers.get(_trackedId); }

    public static void CopyNewFrame(ByteBuffer frame, int offset) {
        ByteBuffer source = frame.duplicate();
        source.position(offset);
        _lastFrame = new byte[source.remaining()];
        source.get(_lastFrame);
    }

    /**
     * Looks for a held marker at the start of the last frame and reports what changed to the
     * manager. Returns true while a marker is tracked.
     */
    public static boolean ImageProcessing() {
        if (!_started || !_enabled || _lastFrame == null || _manager == null)
            return false;
        String seenId = null;
        for (Map.Entry<String, byte[]> entry : _descriptors.entrySet()) {
            byte[] descriptor = entry.getValue();
            if (descriptor.length > 0 && descriptor.length <= _lastFrame.length && Arrays.equals(descriptor, Arrays.copyOf(_lastFrame, descriptor.length)))
                seenId = entry.getKey();
        }
        if (seenId != null) {
            if (!seenId.equals(_trackedId)) {
                _trackedId = seenId;
                _manager.localMarkerFound(seenId);
            }
            return true;
        }
        if (_trackedId != null) {
            String lostId = _trackedId;
            _trackedId = null;
            _manager.markerTrackingLost(lostId);
        }
        _manager.localMarkerNotFound();
        return false;
    }

    public static void UpdateModelViewMatrix() {
        Matrix.setIdentityM(_modelViewMatrix, 0);
    }

    /**
     * The projection of a pinhole camera with these intrinsics, in pixels of the camera frame.
     */
    public static void InitProjectionMatrix(float fx, float fy, float cx, float cy) {
        float near = 0.1f, far = 1000f;
        Arrays.fill(_projectionMatrix, 0);
        _projectionMatrix[0] = 2 * fx / _cameraWidth;
        _projectionMatrix[5] = 2 * fy / _cameraHeight;
        _projectionMatrix[8] = 1 - 2 * cx / _cameraWidth;
        _projectionMatrix[9] = 2 * cy / _cameraHeight - 1;
        _projectionMatrix[10] = -(far + near) / (far - near);
        _projectionMatrix[11] = -1;
        _projectionMatrix[14] = -2 * far * near / (far - near);
    }

    /**
     * The same from the horizontal and vertical fields of view in degrees, centred.
     */
    public static void InitProjectionMatrix(float fovX, float fovY) {
        InitProjectionMatrix((float) (_cameraWidth / 2 / Math.tan(Math.toRadians(fovX / 2))), (float) (_cameraHeight / 2 / Math.tan(Math.toRadians(fovY / 2))), _cameraWidth / 2f, _cameraHeight / 2f);
    }

    public static float[] ProjectionMatrix() { return _projectionMatrix.clone(); }

    public static float[] ModelViewMatrix() { return _modelViewMatrix.clone(); }

    public static ByteBuffer GetServerBuffer() {
        if (_serverBuffer == null)
            _serverBuffer = ByteBuffer.allocateDirect(_cameraWidth * _cameraHeight * 2);
        return _serverBuffer;
    }

    /**
     * Fills the server buffer with the Base64 text of the last frame and returns its length.
     */
    public static int UpdateServerBuffer() {
        if (_lastFrame == null)
            return 0;
        byte[] text = Base64.encode(_lastFrame, Base64.NO_WRAP);
        ByteBuffer buffer = GetServerBuffer();
        buffer.clear();
        buffer.put(text);
        buffer.position(0);
        return text.length;
    }

    public static void RenderCameraGL(int width, int height, int screenOrientation) {
    }
}
