// Stand-in for the native sensor fusion of the geo part (no native library is built here). It hands
// the work to android.hardware.SensorManager: rotation matrix and orientation from the last
// accelerometer and magnetometer readings; the gyroscope readings are not used.
package com.bradavan.ar.geo;

import android.hardware.SensorManager;

class GeoNativeWrapper {

    private static final float[] _gravity = new float[3];
    private static final float[] _geomagnetic = new float[3];
    // Azimuth (heading of the camera axis), pitch and roll in radians.
    private static final float[] _orientation = new float[3];
    private static final float[] _rotation = new float[9];
    private static final float[] _cameraRotation = new float[9];

    static void SetAcceleromenter(float x, float y, float z) {
        _gravity[0] = x;
        _gravity[1] = y;
        _gravity[2] = z;
    }

    static void SetMagnetic(float x, float y, float z) {
        _geomagnetic[0] = x;
        _geomagnetic[1] = y;
        _geomagnetic[2] = z;
    }

    static void SetGyro(float x, float y, float z) {
    }

    static void ComputeOrientation(long timestamp) {
        // Remapped so that the heading and pitch are those of the camera, which looks out of the
        // back of the device.
        if (SensorManager.getRotationMatrix(_rotation, null, _gravity, _geomagnetic)) {
            SensorManager.remapCoordinateSystem(_rotation, SensorManager.AXIS_X, SensorManager.AXIS_Z, _cameraRotation);
            SensorManager.getOrientation(_cameraRotation, _orientation);
        }
    }

    static float GetHeading() {
        return _orientation[0];
    }

    // The camera points more than 45 degrees below the horizon: the device lies screen-up.
    static boolean IsLookingDown() {
        return _orientation[1] > Math.PI / 4;
    }
}
