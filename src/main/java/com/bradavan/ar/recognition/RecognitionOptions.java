package com.bradavan.ar.recognition;

import com.bradavan.ar.recognition.data.CloudRecognitionInfo;

/**
 * This class specifies the recognition operation modalities
 */
public class RecognitionOptions {

    /**
     * the storage modality: the recognition can happen on a cloud server or on a local storage
     */
    public enum RecognitionStorage {
        /**
         * LOCAL matches only on-device markers. Any other storage also sends the frame to the
         * cloud when no local match is found.
         */
        LOCAL,
        GLOBAL
    }

    /**
     * The recognition mode: in tap to scan mode the search is time limited and stops
     * when no marker is found; in continuous scan mode the process keeps looking for targets
     */
    public enum RecognitionMode {
        TAP_TO_SCAN,
        CONTINUOUS_SCAN
    }

    private RecognitionStorage _storage;
    private RecognitionMode _mode;
    private CloudRecognitionInfo _cloudInfo;

    /**
     * No validation is done. cloudInfo may be null, as forceMarkerSearch passes for a local scan.
     */
    public RecognitionOptions(RecognitionStorage recStorage, RecognitionMode recMode, CloudRecognitionInfo cloudInfo) {
        this._storage = recStorage;
        this._mode = recMode;
        this._cloudInfo = cloudInfo;
    }

    public RecognitionStorage getStorage() {
        return _storage;
    }

    public RecognitionMode getMode() {
        return _mode;
    }

    public CloudRecognitionInfo getCloudInfo() {
        return _cloudInfo;
    }
}
