package com.bradavan.ar.recognition;

import android.content.Context;

import com.bradavan.ar.recognition.items.Marker;

/**
 * Receives the recognition events of a RecognitionManager. RecognitionActivity implements it with
 * empty hooks.
 */
public interface IRecognitionListener {

    boolean isConnectionAvailable(Context context);

    void internetConnectionNeeded();

    void executingCloudSearch();

    void cloudMarkerNotFound();

    void markerEngineToUpdate(String markerId);

    void markerTrackingLost(String markerId);

    /**
     * Takes the recognition items Marker, not the data models Marker that the data listeners use.
     */
    void markerFound(Marker marker);

    void markerNotFound();

    void ARLogoFound(String markerID, int callbackID);
}
