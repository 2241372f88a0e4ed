// Stand-in for Google Play services' CameraUpdate: Play services are not served by the registries
// here. Holds the camera position that GoogleMap.animateCamera moves to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    final CameraPosition _position;

    CameraUpdate(CameraPosition position) {
        _position = position;
    }
}
