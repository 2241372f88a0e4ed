/*
 * Prints a readable trace of GeoActivity reacting to a scripted walk, reusing GeoActivityTest's
 * helpers through the static import. Each print lists several things: the events Host recorded
 * since the previous print, the visible children of geo_container in stacking order, every map
 * marker with its selection, and the map camera target. It then clears the events, so each step
 * shows only its own.
 */
package com.bradavan.ar.geo;

import static com.bradavan.ar.geo.GeoActivityTest.*;

import android.view.View;
import android.view.ViewGroup;

import com.bradavan.geo.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Starts GeoActivity in Robolectric, moves the device and the user, and prints what it did. */
@RunWith(RobolectricTestRunner.class)
public class GeoRunner {

    /**
     * Asserts nothing; it passes unless a step throws.
     */
    @Test
    public void run() {
        locations().setLastKnownLocation("gps", at(48.8584, 2.2945));
        Host host = start().get();
        print(host, "started at the Eiffel tower (last known fix)");
        host.setGeoElements(Arrays.asList(new GeoElement("1", "Louvre", at(48.8606, 2.3376)),
                new GeoElement("2", "Trocadero", at(48.8616, 2.2893))));
        host.refreshGeoElements();
        pose(NORTH);
        // Taps the first AR child, whichever element it stands for.
        view(host, AugmentedView.class).getChildAt(0).performClick();
        idle();
        print(host, "two elements set, upright facing north, an AR marker tapped");
        pose(FLAT);
        pose(EAST);
        pose(FLAT);
        fix(48.8530, 2.3499);
        print(host, "laid screen-up, raised, laid down again, moved to Notre-Dame");
    }

    static void print(Host host, String step) {
        String out = "== " + step + "\n   reported " + host.events + "\n   shown, back to front:";
        ViewGroup container = host.findViewById(R.id.geo_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            View v = container.getChildAt(i);
            // Only VISIBLE children are named; INVISIBLE and GONE ones are left out.
            if (v.getVisibility() == View.VISIBLE) out += " " + v.getClass().getSimpleName();
        }
        // Reads host.map, so the map must already be ready when print is called.
        for (Marker m : host.map.getMarkers()) out += "\n   map marker " + m.getTitle() + (m.isInfoWindowShown() ? ", selected" : "");
        LatLng camera = host.map.getCameraPosition().target;
        System.out.println(out + "\n   map camera on " + camera.latitude + ", " + camera.longitude);
        // Clearing here makes the next print report only what happened after this step.
        host.events.clear();
    }
}
