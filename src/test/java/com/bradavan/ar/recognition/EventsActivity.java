/*
 * Records every recognition callback as one string in a thread-safe list, so tests can assert
 * which events arrived and in what order. The marker passed to markerFound is also kept so its
 * data can be checked.
 */
package com.bradavan.ar.recognition;

import com.bradavan.ar.recognition.items.Marker;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An app's recognition activity as the hooks are meant to be used: it records each event.
 */
public class EventsActivity extends RecognitionActivity {

    /**
     * A copy-on-write list lets callbacks add entries while a test reads or compares the list.
     * Events with an id carry it after a space, as in "markerFound sample".
     */
    public final List<String> events = new CopyOnWriteArrayList<String>();
    /**
     * Null until the first markerFound; each later call overwrites it.
     */
    public Marker found;

    /**
     * Lets tests call the manager's handlers directly, without a camera frame.
     */
    public RecognitionManager manager() {
        return _recognitionFragment._recognitionManager;
    }

    @Override
    public void internetConnectionNeeded() { events.add("internetConnectionNeeded"); }

    @Override
    public void executingCloudSearch() { events.add("executingCloudSearch"); }

    @Override
    public void cloudMarkerNotFound() { events.add("cloudMarkerNotFound"); }

    @Override
    public void markerEngineToUpdate(String markerId) { events.add("markerEngineToUpdate " + markerId); }

    @Override
    public void markerTrackingLost(String markerId) { events.add("markerTrackingLost " + markerId); }

    @Override
    public void markerFound(Marker marker) {
        found = marker;
        events.add("markerFound " + marker.getId());
    }

    @Override
    public void markerNotFound() { events.add("markerNotFound"); }

    @Override
    public void ARLogoFound(String markerID, int callbackID) { events.add("ARLogoFound " + markerID + " " + callbackID); }
}
