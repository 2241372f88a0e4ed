/*
 * Result of syncing one marker: the marker on success, or an error message.
 */
package com.bradavan.ar.recognition.data;

import com.bradavan.ar.recognition.data.models.Marker;

public interface ISyncMarkerCallback {

    void onSyncMarkerSuccess(Marker marker);

    void onSyncMarkerError(String errorMessage);
}
