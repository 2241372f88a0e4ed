package com.bradavan.ar.recognition.items;

/**
 * The database a recognised marker belongs to, as the app sees it.
 */
public class MarkerDatabase {

    private String _code;
    private String _customData;

    /**
     * Both values are fixed here; nothing in this class changes them.
     */
    public MarkerDatabase(String code, String customData) {
        _code = code;
        _customData = customData;
    }

    public String getCode() {
        return _code;
    }

    public String getCustomData() {
        return _customData;
    }
}
