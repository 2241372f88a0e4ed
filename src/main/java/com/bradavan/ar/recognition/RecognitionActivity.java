/*
 * Hosts the recognition fragment and exposes its controls. Instance methods forward to the
 * fragment found in the layout. The static accessors for tracking state, current marker, matrices
 * and camera rendering forward to static methods of the fragment class and need no instance. The
 * activity is also the listener handed over on start: it answers connectivity checks through the
 * shared internet helper and leaves every recognition event callback empty.
 */
package com.bradavan.ar.recognition;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bradavan.ar.R;
import com.bradavan.ar.recognition.items.Marker;
import com.bradavan.net.InternetConnection;

public class RecognitionActivity extends AppCompatActivity implements IRecognitionListener {

    RecognitionFragment _recognitionFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bradavan_ar);
        // The fragment is looked up after setContentView has inflated the layout. Every instance
        // forwarder below dereferences this field, so none of them may run before onCreate.
        _recognitionFragment = (RecognitionFragment) getFragmentManager().findFragmentById(R.id.fragment);
    }

    public void startRecognition(RecognitionOptions recognitionOptions){
        // Passes this activity as the listener, so the event methods below are the ones that
        // receive recognition callbacks.
        _recognitionFragment.startRecognition(recognitionOptions, this);
    }

    public void stopRecognition(){
        _recognitionFragment.stopRecognition();
    }

    public void changeRecognitionOptions(RecognitionOptions recognitionOptions){
        _recognitionFragment.changeRecognitionOptions(recognitionOptions);
    }

    public void setMarkerCacheSize(int cacheSize){
        _recognitionFragment.setMarkerCacheSize(cacheSize);
    }

    public boolean isRecognitionActive(){
        return _recognitionFragment.isRecognitionActive();
    }

    public static boolean isTracking() {
        return RecognitionFragment.isTracking();
    }

    public static Marker getCurrentMarker(){
        return RecognitionFragment.getCurrentMarker();
    }

    public static float[] getCurrentProjectionMatrix(){
        return RecognitionFragment.getCurrentProjectionMatrix();
    }

    public static float[] getCurrentModelViewMatrix(){
        return RecognitionFragment.getCurrentModelViewMatrix();
    }

    public static void renderCamera(int width, int height, final int screenOrientation){
        RecognitionFragment.renderCamera(width, height, screenOrientation);
    }

    public boolean enableTorch(){
        return _recognitionFragment.enableTorch();
    }

    public boolean disableTorch(){
        return _recognitionFragment.disableTorch();
    }

    public void setFocusMode(String focusMode){
        _recognitionFragment.setFocusMode(focusMode);
    }

    public String getFocusMode(){
        return _recognitionFragment.getFocusMode();
    }

    @Override
    public boolean isConnectionAvailable(Context context) {
        // Answers the manager's connectivity query, which it makes before starting each cloud
        // search.
        return InternetConnection.isInternetAvailable(context);
    }

    /**
     * Left empty, like the event callbacks below, so events are dropped unless a subclass
     * overrides these methods.
     */
    public void internetConnectionNeeded() {

    }

    public void executingCloudSearch() {

    }

    @Override
    public void cloudMarkerNotFound() {

    }

    @Override
    public void markerEngineToUpdate(String markerId) {

    }

    @Override
    public void markerTrackingLost(String markerId) {

    }

    @Override
    public void markerFound(Marker marker) {

    }

    @Override
    public void markerNotFound() {

    }

    @Override
    public void ARLogoFound(String markerID, int callbackID){

    }
}
