// Stand-in for Google Play services' ConnectionResult: Play services are not served by the
// registries here. Only the type is used, as the argument of OnConnectionFailedListener.
package com.google.android.gms.common;

/**
 * Empty here; Play services' ConnectionResult carries an error code and a resolution.
 */
public class ConnectionResult {
}
