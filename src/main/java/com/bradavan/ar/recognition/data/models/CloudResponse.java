package com.bradavan.ar.recognition.data.models;

/**
 * The outcome of one call to the cloud service: success with its data object, or an error message.
 */
public class CloudResponse {

    private boolean _success;
    private Object _dataObject;
    private String _errorMessage;

    /**
     * On success the data may still be null, as when find matches nothing. On failure the data is
     * null and the message may be null or empty.
     */
    public CloudResponse(boolean success, Object dataObject, String errorMessage) {
        _success = success;
        _dataObject = dataObject;
        _errorMessage = errorMessage;
    }

    public boolean isSuccess() {
        return _success;
    }

    public Object getDataObject() {
        return _dataObject;
    }

    public String getErrorMessage() {
        return _errorMessage;
    }
}
