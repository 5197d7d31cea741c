/*
 * Stand-in for the slide-server SDK, which can't be had here: the members the program calls.
 * Slides of the local session are local file paths, read in process; slides of a server session
 * are asked of the stand-in slide server (slideserver.SlideServer) over HTTP.
 */
package com.pathomation;

import java.awt.Image;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class Core {

    private static final int CHUNK_SIZE = 4096;

    /**
     * Every upload adds the byte count of each chunk it sends, its part's header included.
     */
    public static final BlockingQueue<Long> bytes = new LinkedBlockingQueue<>();

    /** Session id to the server URL, ending in "/". */
    private static final Map<String, String> sessions = new ConcurrentHashMap<>();
    private static String localSession;

    /**
     * With server URL, user and password: signs in and gives the session id, or null when the
     * server refuses or can't be reached. With no arguments: opens the local session.
     */
    public static String connect(String... args) {
        if (args.length == 0) {
            if (localSession == null) {
                localSession = UUID.randomUUID().toString();
            }
            return localSession;
        }
        try {
            String server = args[0].endsWith("/") ? args[0] : args[0] + "/";
            HttpURLConnection connection = open(server + "api/signin?username=" + PMA.pmaQ(args[1]) + "&password=" + PMA.pmaQ(args[2]));
            if (connection.getResponseCode() != 200) {
                return null;
            }
            String sessionId = PMA.getJSONAsStringBuffer(connection).toString();
            sessions.put(sessionId, server);
            return sessionId;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True while the local session is open or the server still knows the session.
     */
    public static boolean ping(String sessionId) {
        if (isLocal(sessionId)) {
            return true;
        }
        try {
            return open(call(sessionId, "ping", "")).getResponseCode() == 200;
        } catch (IOException e) {
            return false;
        }
    }

    public static String pmaUrl(String sessionId) {
        return sessionId == null ? null : sessions.get(sessionId);
    }

    /**
     * The slide's info, or null for a slide that isn't there.
     */
    public static Map<String, Object> getSlideInfo(String slide, String sessionId) {
        try {
            if (isLocal(sessionId)) {
                return SlideFile.info(new File(slide));
            }
            HttpURLConnection connection = open(call(sessionId, "slideinfo", slide));
            return connection.getResponseCode() == 200 ? new JSONObject(PMA.getJSONAsStringBuffer(connection).toString()).toMap() : null;
        } catch (IOException e) {
            return null;
        }
    }

    public static int getMaxZoomLevel(String slide, String sessionId) {
        return ((Number) getSlideInfo(slide, sessionId).get("MaxZoomLevel")).intValue();
    }

    public static List<Integer> getZoomLevelsList(String slide, String sessionId) {
        return IntStream.rangeClosed(0, getMaxZoomLevel(slide, sessionId)).boxed().collect(Collectors.toList());
    }

    /**
     * A digest of the slide's bytes, or null for a slide that isn't there.
     */
    public static String getFingerPrint(String slide, String sessionId) {
        try {
            if (isLocal(sessionId)) {
                return SlideFile.fingerprint(new File(slide));
            }
            HttpURLConnection connection = open(call(sessionId, "fingerprint", slide));
            return connection.getResponseCode() == 200 ? PMA.getJSONAsStringBuffer(connection).toString() : null;
        } catch (IOException e) {
            return null;
        }
    }

    public static int getNumberOfChannels(String slide, String sessionId) {
        return ((Number) getSlideInfo(slide, sessionId).get("NumberOfChannels")).intValue();
    }

    public static int getNumberOfLayers(String slide, String sessionId) {
        return ((Number) getSlideInfo(slide, sessionId).get("NumberOfLayers")).intValue();
    }

    public static Image getThumbnailImage(String slide, String sessionId) {
        return getThumbnailImage(slide, sessionId, 0, 200);
    }

    /**
     * The slide scaled to width by height, 0 for a side keeping the aspect ratio; null when it
     * can't be read.
     */
    public static Image getThumbnailImage(String slide, String sessionId, int width, int height) {
        try {
            if (isLocal(sessionId)) {
                return SlideFile.thumbnail(new File(slide), width, height);
            }
            try (InputStream in = open(call(sessionId, "thumbnail", slide) + "&width=" + width + "&height=" + height).getInputStream()) {
                return ImageIO.read(in);
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** A plain image file holds no barcode. */
    public static String getBarcodeText(String slide, String sessionId) {
        return null;
    }

    /** A plain image file holds no barcode. */
    public static Image getBarcodeImage(String slide, String sessionId) {
        return null;
    }

    /** A plain image file holds no associated images. */
    public static List<String> getAssociatedImageTypes(String slide, String sessionId) {
        return List.of();
    }

    /**
     * Null while no local session is open.
     */
    public static Boolean isLite() {
        return localSession == null ? null : Boolean.TRUE;
    }

    public static String getVersionInfo() {
        return "1.0.0.0";
    }

    /**
     * Sends uploadFile to url as one multipart part named "file", sent chunked, and throws when the
     * server does not accept it.
     */
    public static void upload(String localSlide, String remoteFolder, String sessionId, ProgressHttpEntityWrapper.ProgressCallback callback,
            String relativePath, String url, String uploadID, String slideFlag, File uploadFile) throws IOException {
        HttpURLConnection connection = open(url);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****");
        connection.setDoOutput(true);
        connection.setChunkedStreamingMode(CHUNK_SIZE);
        try (OutputStream out = connection.getOutputStream(); InputStream in = new FileInputStream(uploadFile)) {
            byte[] header = ("--*****\r\nContent-Disposition: form-data; name=\"file\";filename=\"" + PMA.pmaQ(uploadFile.getName()) + "\"\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8);
            out.write(header);
            bytes.add((long) header.length);
            byte[] buffer = new byte[CHUNK_SIZE];
            long sent = 0;
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
                sent += count;
                bytes.add((long) count);
                callback.progress(count, sent, uploadFile.length(), uploadFile.getName());
            }
        }
        if (connection.getResponseCode() != 200) {
            throw new IOException("The server did not accept " + uploadFile.getName() + ": HTTP " + connection.getResponseCode());
        }
    }

    /**
     * Uploads one file into remoteFolder on the session's server through the transfer endpoints.
     */
    public static void upload(String localSlide, String remoteFolder, String sessionId, ProgressHttpEntityWrapper.ProgressCallback callback) throws IOException {
        File file = new File(localSlide);
        String model = new JSONObject().put("Path", remoteFolder)
                .put("Files", new JSONArray().put(new JSONObject().put("Path", file.getName()).put("Length", file.length()).put("IsMain", true))).toString();
        HttpURLConnection connection = open(pmaUrl(sessionId) + "transfer/Upload?sessionID=" + sessionId);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(model.getBytes(StandardCharsets.UTF_8));
        }
        String uploadID = PMA.getJSONObjectResponse(PMA.getJSONAsStringBuffer(connection).toString()).get("Id").toString();
        upload(localSlide, remoteFolder, sessionId, callback, file.getName(),
                pmaUrl(sessionId) + "transfer/Upload/" + uploadID + "?sessionId=" + sessionId + "&path=" + PMA.pmaQ(file.getName()), uploadID, "0", file);
    }

    /**
     * Fetches the slide's file at relativePath into localFile through the server's
     * transfer/Download endpoint; throws on failure.
     */
    public static void download(String slide, String localFile, String sessionId, ProgressHttpEntityWrapper.ProgressCallback callback,
            String relativePath) throws IOException {
        HttpURLConnection connection = open(pmaUrl(sessionId) + "transfer/Download?sessionId=" + sessionId + "&image=" + PMA.pmaQ(slide)
                + "&path=" + PMA.pmaQ(relativePath));
        if (connection.getResponseCode() != 200) {
            throw new IOException("Download of " + slide + " failed: HTTP " + connection.getResponseCode());
        }
        long total = connection.getContentLengthLong();
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(localFile)) {
            byte[] buffer = new byte[CHUNK_SIZE];
            long done = 0;
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
                done += count;
                callback.progress(count, done, total, slide);
            }
        }
    }

    private static boolean isLocal(String sessionId) {
        return sessionId != null && sessionId.equals(localSession);
    }

    private static String call(String sessionId, String name, String slide) {
        return pmaUrl(sessionId) + "api/" + name + "?sessionID=" + sessionId + "&slide=" + PMA.pmaQ(slide);
    }

    private static HttpURLConnection open(String url) throws IOException {
        return (HttpURLConnection) new URL(url).openConnection();
    }
}
