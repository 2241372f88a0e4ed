/*
 * Carries a recognised marker's id, fixed at construction. Custom data, database and the AR logo
 * flag are filled in afterwards through setters. Until they are set, custom data and database are
 * null and the flag is false.
 */
package com.bradavan.ar.recognition.items;

/**
 * A marker as the recognition engine knows it, handed to the app by markerFound.
 */
public class Marker {

    private String _id;
    private String _customData;
    private MarkerDatabase _database;
    private boolean _arLogoEnabled;

    /**
     * Only the id is required; the other fields take Java defaults.
     */
    public Marker(String id) {
        _id = id;
    }

    public String getId() {
        return _id;
    }

    public String getCustomData() {
        return _customData;
    }

    public void setCustomData(String customData) {
        _customData = customData;
    }

    public MarkerDatabase getDatabase() {
        return _database;
    }

    public void setDatabase(MarkerDatabase database) {
        _database = database;
    }

    public boolean isArLogoEnabled() {
        return _arLogoEnabled;
    }

    public void setArLogoEnabled(boolean arLogoEnabled) {
        _arLogoEnabled = arLogoEnabled;
    }
}
