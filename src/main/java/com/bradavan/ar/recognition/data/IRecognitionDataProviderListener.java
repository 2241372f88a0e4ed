/*
 * Callbacks that each carry one provider result: a marker, camera parameters, similar marker ids
 * or a found marker, plus a connectivity check.
 */
package com.bradavan.ar.recognition.data;

import android.content.Context;

import com.bradavan.ar.recognition.data.models.Marker;

/**
 * Receives the answers of a RecognitionDataProvider.
 */
public interface IRecognitionDataProviderListener {

    void getMarkerCallback(Marker marker);

    void getCameraParamCallback(double[] params);

    void findSimilarMarkerCallback(String[] markerIds);

    void findMarkerCallback(Marker marker);

    boolean isConnectionAvailable(Context context);
}
