package com.bradavan.ar.recognition.data;

import com.bradavan.ar.recognition.data.models.CloudResponse;

/**
 * Answer of one call to the cloud service, given on the main thread.
 */
public interface IDownloadCallback {

    /**
     * Called once per call, failures included, so check isSuccess first.
     */
    void onResponse(CloudResponse response);
}
