package com.bradavan.ar.recognition.data;

/**
 * The codes of the cloud marker databases that recognition searches and syncs.
 */
public class CloudRecognitionInfo {

    private String[] _databases;

    public CloudRecognitionInfo(String[] databases) {
        // The array is kept as given. When it is null, every call sends an empty list of codes.
        _databases = databases;
    }

    public String[] getDatabases() {
        return _databases;
    }
}
