package com.bradavan.ar.recognition.data;

import com.bradavan.ar.recognition.data.models.Marker;

/**
 * Progress of a marker sync. onProgressError may set cancel.Value to true to stop the sync.
 */
public interface IMarkerProgressListener {

    /**
     * A mutable holder, so a callback can hand a value back through its argument.
     */
    class Ref<T> {
        public T Value;

        public Ref(T value) {
            Value = value;
        }
    }

    void onProgressChange(double progress, Marker marker);

    void onProgressError(String errorMessage, Ref<Boolean> cancel);

    void onComplete(boolean success, String errorMessage);
}
