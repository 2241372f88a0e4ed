package com.bradavan.ar.recognition.data.models;

import java.util.Date;

/**
 * What the cloud service is told of one local marker when syncing.
 */
public class MarkerSyncRequestData {

    private Date _updateDate;
    private Date _lastAccessDate;

    /**
     * Both dates are kept as given, null included, and never change afterwards.
     */
    public MarkerSyncRequestData(Date updateDate, Date lastAccessDate) {
        _updateDate = updateDate;
        _lastAccessDate = lastAccessDate;
    }

    public Date getUpdateDate() {
        return _updateDate;
    }

    public Date getLastAccessDate() {
        return _lastAccessDate;
    }
}
