package com.bradavan.ar.geo.math;

/**
 * A rotation matrix. GeoLocationManager only creates one; nothing reads or writes it yet.
 */
public class Matrixf {
}
