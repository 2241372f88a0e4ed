// Stand-in for Google Play services' MapFragment: Play services are not served by the registries
// here. An android.app.Fragment holding one in-memory GoogleMap; its view is a plain View that
// draws no tiles, and getMapAsync answers on the main thread with the map ready.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {

    private final GoogleMap _map = new GoogleMap();

    public static MapFragment newInstance() {
        return new MapFragment();
    }

    /**
     * This can be called from any thread, while Play services requires the main thread.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(_map);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(getActivity());
    }
}
