/*
 * Wraps five service calls: marker, calibration, sync, find and similar. Each public method gives
 * post the call name, the call's own fields and an AnswerReader. The reader turns a successful
 * answer into the data object the callback receives. post captures the database codes on the
 * caller's thread, while ServiceUrl is read later on the worker thread. Any exception on the
 * worker, whether network, HTTP or JSON, ends in a failed CloudResponse, so the callback is
 * answered once per call.
 */
package com.bradavan.ar.recognition.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bradavan.ar.recognition.data.models.CloudResponse;
import com.bradavan.ar.recognition.data.models.Marker;
import com.bradavan.ar.recognition.data.models.MarkerDatabase;
import com.bradavan.ar.recognition.data.models.MarkerSyncRequestData;
import com.bradavan.ar.recognition.data.models.MarkerSyncResponse;
import com.bradavan.commons.Convert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Client of the cloud recognition service. Each call posts a JSON request to ServiceUrl + "/" + the
 * call's name on its own thread, and answers its IDownloadCallback on the main thread. The service
 * answers with a JSON object whose "success" tells whether "error" or the call's data came back.
 */
public class CloudRecognitionService {

    /**
     * The service's base address, set by the app. While it is unset, or the service can't be
     * reached, every call answers with a failed CloudResponse.
     */
    public static String ServiceUrl = null;

    /**
     * Runs on the worker thread and only for answers whose "success" is true. A JSONException it
     * throws becomes a failed response.
     */
    private interface AnswerReader {
        Object read(JSONObject answer) throws JSONException;
    }

    protected CloudRecognitionInfo _cloudRecognitionInfo;
    protected String _deviceId;
    /**
     * Bound to the main looper whatever thread builds the service, so callbacks always land on the
     * main thread.
     */
    private Handler _mainHandler = new Handler(Looper.getMainLooper());

    public CloudRecognitionService(CloudRecognitionInfo cloudRecognitionInfo, String deviceId, Context context) {
        _cloudRecognitionInfo = cloudRecognitionInfo;
        _deviceId = deviceId;
    }

    public void SetCloudRecognitionInfo(CloudRecognitionInfo cloudRecognitionInfo) {
        _cloudRecognitionInfo = cloudRecognitionInfo;
    }

    public void getMarker(String markerId, boolean getDescriptor, IDownloadCallback callback) {
        post("marker", callback, new AnswerReader() {
            public Object read(JSONObject answer) throws JSONException {
                // When the answer has no "marker", the call still succeeds, with a null data
                // object.
                return answer.has("marker") ? getMarkerFromJSON(answer.getJSONObject("marker")) : null;
            }
        }, "markerId", markerId, "descriptor", getDescriptor);
    }

    /**
     * The data object is the answer itself: its "data" holds the encrypted parameters in Base64.
     */
    public void getCalibrationData(String deviceModel, IDownloadCallback callback) {
        post("calibration", callback, new AnswerReader() {
            public Object read(JSONObject answer) {
                return answer;
            }
        }, "model", deviceModel);
    }

    /**
     * Each marker id maps to an object with its "updateDate" and "lastAccessDate", both formatted
     * by Convert; for example, ids m1 and m2 give {"m1":{...},"m2":{...}}.
     */
    public void getMarkersToSync(HashMap<String, MarkerSyncRequestData> markersData, int maxToSync, IDownloadCallback callback) {
        HashMap<String, Object> markers = new HashMap<String, Object>();
        for (Map.Entry<String, MarkerSyncRequestData> entry : markersData.entrySet()) {
            HashMap<String, String> dates = new HashMap<String, String>();
            dates.put("updateDate", Convert.DateToJSONString(entry.getValue().getUpdateDate()));
            dates.put("lastAccessDate", Convert.DateToJSONString(entry.getValue().getLastAccessDate()));
            markers.put(entry.getKey(), dates);
        }
        post("sync", callback, new AnswerReader() {
            public Object read(JSONObject answer) throws JSONException {
                // All three arrays are required. If one is missing, the reader throws and the
                // response fails even though the service reported success.
                return new MarkerSyncResponse(toStrings(answer.getJSONArray("toDownload")), toStrings(answer.getJSONArray("toUpdate")), toStrings(answer.getJSONArray("toDelete")));
            }
        }, "markers", new JSONObject(markers), "max", maxToSync);
    }

    /**
     * Answers the marker the image shows, or a null data object when none matches.
     */
    public void findMarker(String imageBase64, IDownloadCallback callback) {
        post("find", callback, new AnswerReader() {
            public Object read(JSONObject answer) throws JSONException {
                return answer.has("marker") ? getMarkerFromJSON(answer.getJSONObject("marker")) : null;
            }
        }, "image", imageBase64);
    }

    public void findSimilarMarker(String imageBase64, IDownloadCallback callback) {
        post("similar", callback, new AnswerReader() {
            public Object read(JSONObject answer) throws JSONException {
                // "markerIds" is required; an empty array gives an empty result.
                return toStrings(answer.getJSONArray("markerIds"));
            }
        }, "image", imageBase64);
    }

    /**
     * Reads the marker JSON shared by the service and the bundled assets/markers/*.json. The
     * download date is now.
     */
    public Marker getMarkerFromJSON(JSONObject json) throws JSONException {
        // "database", its "id" and "code", and "markerId" are required. Other fields fall back to
        // defaults: arLogoEnabled false, descriptor "", cacheEnabled true, and absent dates are
        // passed to Convert as null.
        JSONObject db = json.getJSONObject("database");
        MarkerDatabase database = new MarkerDatabase(
                db.getString("id"),
                db.getString("code"),
                db.optString("customData", null),
                db.optBoolean("cloud", false),
                Convert.JSONDateToJavaDate(db.optString("updateDate", null)),
                new Date());
        return new Marker(
                json.getString("markerId"),
                json.optBoolean("arLogoEnabled", false),
                json.optString("markerDescriptor", ""),
                json.optString("customData", null),
                Convert.JSONDateToJavaDate(json.optString("publishedFrom", null)),
                Convert.JSONDateToJavaDate(json.optString("publishedTo", null)),
                json.optBoolean("cacheEnabled", true),
                Convert.JSONDateToJavaDate(json.optString("updateDate", null)),
                new Date(),
                database);
    }

    private static String[] toStrings(JSONArray array) throws JSONException {
        String[] strings = new String[array.length()];
        for (int i = 0; i < strings.length; i++)
            strings[i] = array.getString(i);
        return strings;
    }

    /**
     * Posts the device id, the database codes and the call's own fields, given as name and value
     * pairs.
     */
    private void post(final String call, final IDownloadCallback callback, final AnswerReader reader, final Object... fields) {
        // The codes are read now, on the calling thread, so a later SetCloudRecognitionInfo does
        // not change a request already under way. A null info or a null list sends an empty array.
        final String[] databases = _cloudRecognitionInfo != null && _cloudRecognitionInfo.getDatabases() != null ? _cloudRecognitionInfo.getDatabases() : new String[0];
        new Thread(new Runnable() {
            public void run() {
                CloudResponse response;
                try {
                    // Checked on the worker thread when the request is sent, so a later setting of
                    // ServiceUrl applies to the next call.
                    if (ServiceUrl == null)
                        throw new IOException("Cloud service address not set");
                    JSONObject request = new JSONObject().put("deviceId", _deviceId).put("databases", new JSONArray(Arrays.asList(databases)));
                    // The fields alternate name and value; "markerId", id, "descriptor", true
                    // gives two entries. An odd count throws inside the try, and the call fails.
                    for (int i = 0; i < fields.length; i += 2)
                        request.put((String) fields[i], fields[i + 1]);
                    HttpURLConnection connection = (HttpURLConnection) new URL(ServiceUrl + "/" + call).openConnection();
                    // Connecting is limited to 10 s and reading to 20 s. A timeout is caught below
                    // and becomes a failed response.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(20000);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    OutputStream out = connection.getOutputStream();
                    out.write(request.toString().getBytes("UTF-8"));
                    out.close();
                    // On an HTTP error status, getInputStream throws, so the failure carries the
                    // exception message rather than the service's "error".
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = in.read(buffer)) != -1)
                        body.write(buffer, 0, read);
                    in.close();
                    connection.disconnect();
                    JSONObject answer = new JSONObject(body.toString("UTF-8"));
                    // A missing "success" makes getBoolean throw, which also ends in a failed
                    // response.
                    if (answer.getBoolean("success"))
                        response = new CloudResponse(true, reader.read(answer), null);
                    else
                        response = new CloudResponse(false, null, answer.optString("error"));
                } catch (Exception e) {
                    // getMessage may be null, so a failed response can carry a null error message.
                    response = new CloudResponse(false, null, e.getMessage());
                }
                // The anonymous Runnable can only capture a final variable, so the result is
                // copied into one.
                final CloudResponse answer = response;
                _mainHandler.post(new Runnable() {
                    public void run() {
                        callback.onResponse(answer);
                    }
                });
            }
        }).start();
    }
}
