package com.bradavan.ar.geo.math;

/**
 * A point or vector in three dimensions, such as one sensor reading.
 */
public class Point3F {
    /**
     * The fields start at 0 and are read and written directly.
     */
    public float X, Y, Z;
}
