/*
 * Stand-in for the cloud recognition service, which can't be had here. It answers, on 127.0.0.1,
 * the JSON calls that CloudRecognitionService posts ("/marker", "/calibration", "/sync", "/find",
 * "/similar") from a folder read at every call: each *.json file there is one marker as
 * getMarkerFromJSON reads it, with its database, and calibration/<device model> holds that model's
 * calibration payload in Base64. Image matching is not rebuilt: a marker matches an image when its
 * descriptor's bytes begin the image's bytes.
 */
package com.bradavan.ar.recognition.cloud;

import com.bradavan.commons.Convert;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

public class CloudServiceStandIn {

    private final File _folder;

    private CloudServiceStandIn(File folder) {
        _folder = folder;
    }

    /**
     * Serves the folder on the loopback port given, 0 for a free one; the server's address tells
     * which port it got.
     */
    public static HttpServer start(File folder, int port) throws IOException {
        final CloudServiceStandIn service = new CloudServiceStandIn(folder);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                JSONObject answer;
                try {
                    JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    answer = service.answer(exchange.getRequestURI().getPath(), request);
                } catch (Exception e) {
                    answer = failure(String.valueOf(e.getMessage()));
                }
                byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return server;
    }

    /**
     * java ... CloudServiceStandIn <folder> [port]: serves until killed.
     */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Cloud service stand-in at http://127.0.0.1:" + server.getAddress().getPort());
    }

    private JSONObject answer(String call, JSONObject request) throws IOException, JSONException {
        List<String> databases = strings(request.optJSONArray("databases"));
        JSONObject answer = new JSONObject().put("success", true);
        switch (call) {
            case "/marker": {
                JSONObject marker = marker(request.getString("markerId"));
                if (marker != null) {
                    if (!request.optBoolean("descriptor", false))
                        marker.remove("markerDescriptor");
                    answer.put("marker", marker);
                }
                return answer;
            }
            case "/calibration": {
                File payload = new File(new File(_folder, "calibration"), request.getString("model"));
                if (!payload.isFile())
                    return failure("device not calibrated");
                return answer.put("data", new String(Files.readAllBytes(payload.toPath()), StandardCharsets.UTF_8).trim());
            }
            case "/sync": {
                JSONObject known = request.getJSONObject("markers");
                int max = request.getInt("max");
                JSONArray toUpdate = new JSONArray(), toDelete = new JSONArray(), toDownload = new JSONArray();
                for (String markerId : strings(known.names())) {
                    JSONObject marker = marker(markerId);
                    if (marker == null || !isPublished(marker)) {
                        toDelete.put(markerId);
                        continue;
                    }
                    Date updateDate = date(marker, "updateDate");
                    Date knownDate = date(known.getJSONObject(markerId), "updateDate");
                    if (updateDate != null && (knownDate == null || updateDate.after(knownDate)))
                        toUpdate.put(markerId);
                }
                for (JSONObject marker : markers(databases)) {
                    if (toDownload.length() >= max)
                        break;
                    if (!known.has(marker.getString("markerId")))
                        toDownload.put(marker.getString("markerId"));
                }
                return answer.put("toUpdate", toUpdate).put("toDelete", toDelete).put("toDownload", toDownload);
            }
            case "/find": {
                List<JSONObject> found = matching(request.getString("image"), databases);
                if (!found.isEmpty())
                    answer.put("marker", found.get(0));
                return answer;
            }
            case "/similar": {
                JSONArray ids = new JSONArray();
                for (JSONObject marker : matching(request.getString("image"), databases))
                    ids.put(marker.getString("markerId"));
                return answer.put("markerIds", ids);
            }
            default:
                return failure("unknown call " + call);
        }
    }

    /**
     * Every marker of the folder, in file name order.
     */
    private List<JSONObject> markers() throws IOException, JSONException {
        List<JSONObject> markers = new ArrayList<JSONObject>();
        File[] files = _folder.listFiles();
        if (files == null)
            return markers;
        Arrays.sort(files);
        for (File file : files)
            if (file.isFile() && file.getName().endsWith(".json"))
                markers.add(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
        return markers;
    }

    private JSONObject marker(String markerId) throws IOException, JSONException {
        for (JSONObject marker : markers())
            if (markerId.equals(marker.optString("markerId")))
                return marker;
        return null;
    }

    /**
     * The published markers of the databases of those codes.
     */
    private List<JSONObject> markers(List<String> databaseCodes) throws IOException, JSONException {
        List<JSONObject> markers = new ArrayList<JSONObject>();
        for (JSONObject marker : markers()) {
            JSONObject database = marker.optJSONObject("database");
            if (database != null && databaseCodes.contains(database.optString("code")) && isPublished(marker))
                markers.add(marker);
        }
        return markers;
    }

    private List<JSONObject> matching(String imageBase64, List<String> databaseCodes) throws IOException, JSONException {
        byte[] image = Base64.getDecoder().decode(imageBase64);
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject marker : markers(databaseCodes)) {
            byte[] descriptor = Base64.getDecoder().decode(marker.optString("markerDescriptor", ""));
            if (descriptor.length > 0 && descriptor.length <= image.length && Arrays.equals(descriptor, Arrays.copyOf(image, descriptor.length)))
                found.add(marker);
        }
        return found;
    }

    /**
     * As Marker.isPublished: now is within publishedFrom and publishedTo, an unset bound being
     * open.
     */
    private static boolean isPublished(JSONObject marker) {
        Date now = new Date();
        Date from = date(marker, "publishedFrom");
        Date to = date(marker, "publishedTo");
        return (from == null || !now.before(from)) && (to == null || now.before(to));
    }

    private static Date date(JSONObject json, String name) {
        return json.isNull(name) ? null : Convert.JSONDateToJavaDate(json.optString(name));
    }

    private static List<String> strings(JSONArray array) throws JSONException {
        List<String> strings = new ArrayList<String>();
        for (int i = 0; array != null && i < array.length(); i++)
            strings.add(array.getString(i));
        return strings;
    }

    private static JSONObject failure(String error) {
        try {
            return new JSONObject().put("success", false).put("error", error);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
