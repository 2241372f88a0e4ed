package com.bradavan.ar.recognition.data.models;

/**
 * The cloud service's answer to a sync: the marker ids to download, update and delete.
 */
public class MarkerSyncResponse {

    private String[] _markersToDownload;
    private String[] _markersToUpdate;
    private String[] _markersToDelete;

    /**
     * The arrays are kept, not copied, and the getters hand out the same arrays. Any of them may
     * be null; a deletions-only answer passes null for the other two.
     */
    public MarkerSyncResponse(String[] markersToDownload, String[] markersToUpdate, String[] markersToDelete) {
        _markersToDownload = markersToDownload;
        _markersToUpdate = markersToUpdate;
        _markersToDelete = markersToDelete;
    }

    public String[] getMarkersToDownload() {
        return _markersToDownload;
    }

    public String[] getMarkersToUpdate() {
        return _markersToUpdate;
    }

    public String[] getMarkersToDelete() {
        return _markersToDelete;
    }
}
