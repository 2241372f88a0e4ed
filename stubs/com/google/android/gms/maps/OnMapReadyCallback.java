// Stand-in for Google Play services' OnMapReadyCallback: Play services are not served by the
// registries here.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
