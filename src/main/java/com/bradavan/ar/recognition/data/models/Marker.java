/*
 * Holds one marker record: its publication window, cache flag, update and download timestamps, and
 * the database it belongs to. isPublished compares the current clock with the optional window, and
 * needToSync builds on it, so both answers can change over time with no change to stored state.
 * Every field except the database is fixed by the constructor.
 */
package com.bradavan.ar.recognition.data.models;

import java.util.Date;

/**
 * A marker record as the cloud service and the local store keep it.
 */
public class Marker {

    private String _markerId;
    private boolean _arLogoEnabled;
    private String _markerDescriptor;
    private String _customData;
    /**
     * Inclusive start of publication; null leaves the window open at the start.
     */
    private Date _publishedFrom;
    /**
     * Exclusive end of publication; null leaves the window open at the end.
     */
    private Date _publishedTo;
    /**
     * When false, needToSync is true whatever the dates are.
     */
    private boolean _cacheEnabled;
    private Date _updateDate;
    private Date _downloadDate;
    /**
     * The only field that can be replaced after construction, through setDatabase.
     */
    private MarkerDatabase _database;

    public Marker(String markerId, boolean arLogoEnabled, String markerDescriptor, String customData, Date publishedFrom, Date publishedTo, boolean cacheEnabled, Date updateDate, Date downloadDate, MarkerDatabase database) {
        _markerId = markerId;
        _arLogoEnabled = arLogoEnabled;
        _markerDescriptor = markerDescriptor;
        _customData = customData;
        _publishedFrom = publishedFrom;
        _publishedTo = publishedTo;
        _cacheEnabled = cacheEnabled;
        _updateDate = updateDate;
        _downloadDate = downloadDate;
        _database = database;
    }

    /**
     * Published now: after publishedFrom and before publishedTo, an unset bound being open.
     */
    public boolean isPublished() {
        // Read once, so both bounds are tested against the same instant.
        Date now = new Date();
        // The start counts as published when now equals it, and the end does not. With publishedTo
        // at the epoch the marker is never published, and with both bounds null it always is.
        return (_publishedFrom == null || !now.before(_publishedFrom)) && (_publishedTo == null || now.before(_publishedTo));
    }

    /**
     * A local copy is used as it is only while its cache is enabled and it is still published.
     */
    public boolean needToSync() {
        // Example: cache enabled and publishedTo already past gives true. Cache disabled gives
        // true even inside the window.
        return !_cacheEnabled || !isPublished();
    }

    public String getMarkerId() {
        return _markerId;
    }

    public boolean isArLogoEnabled() {
        return _arLogoEnabled;
    }

    public String getMarkerDescriptor() {
        return _markerDescriptor;
    }

    public String getCustomData() {
        return _customData;
    }

    public Date getPublishedFrom() {
        return _publishedFrom;
    }

    public Date getPublishedTo() {
        return _publishedTo;
    }

    public boolean isCacheEnabled() {
        return _cacheEnabled;
    }

    public Date getUpdateDate() {
        return _updateDate;
    }

    public Date getDownloadDate() {
        return _downloadDate;
    }

    public MarkerDatabase getDatabase() {
        return _database;
    }

    public void setDatabase(MarkerDatabase database) {
        _database = database;
    }
}
