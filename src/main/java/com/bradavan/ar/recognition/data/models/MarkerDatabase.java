/*
 * Holds one marker database record: id, code, custom data, the cloud flag, and update and download
 * timestamps. The constructor sets every field once, and after that they are only read. The flag
 * is read through getCloud rather than an is-prefixed getter.
 */
package com.bradavan.ar.recognition.data.models;

import java.util.Date;

/**
 * A marker database record; cloud is true for the databases that the cloud service syncs.
 */
public class MarkerDatabase {

    private String _id;
    private String _code;
    private String _customData;
    /**
     * Only this flag marks the record as one the cloud service syncs; nothing here checks it.
     */
    private boolean _cloud;
    private Date _updateDate;
    private Date _downloadDate;

    public MarkerDatabase(String id, String code, String customData, boolean cloud, Date updateDate, Date downloadDate) {
        _id = id;
        _code = code;
        _customData = customData;
        _cloud = cloud;
        _updateDate = updateDate;
        _downloadDate = downloadDate;
    }

    public String getId() {
        return _id;
    }

    public String getCode() {
        return _code;
    }

    public String getCustomData() {
        return _customData;
    }

    public boolean getCloud() {
        return _cloud;
    }

    public Date getUpdateDate() {
        return _updateDate;
    }

    public Date getDownloadDate() {
        return _downloadDate;
    }
}
