package com.bradavan.ar.geo;

import android.location.Location;

/**
 * A point of interest handed in by the app. Two elements with the same id are equal, so a set of
 * elements holds each id once.
 */
public class GeoElement {

    /**
     * Must not be null: equals and hashCode both dereference it.
     */
    private final String _id;
    private final String _name;
    /**
     * Neither the name nor the location counts for equality. Two elements with the same id but
     * different places are equal, and a set keeps the one added first.
     */
    private final Location _location;

    public GeoElement(String id, String name, Location location) {
        _id = id;
        _name = name;
        _location = location;
    }

    public String getName() { return _name; }

    public Location getLocation() { return _location; }

    @Override
    public boolean equals(Object o) {
        return o instanceof GeoElement && ((GeoElement) o)._id.equals(_id);
    }

    @Override
    public int hashCode() { return _id.hashCode(); }
}
