/*
 * Stand-in for the slide server, which can't be had here: a small HTTP server on localhost that
 * serves the slides of one folder to one user. It answers the SDK stand-in (com.pathomation.Core)
 * under api/, and the transfer endpoints that the program calls directly under transfer/.
 *
 * Start: SlideServer <port> <served folder> <user> <password>
 */
package slideserver;

import com.pathomation.SlideFile;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class SlideServer {

    /** What a client sends after a part's bytes when its upload fails. */
    private static final byte[] CLOSING_BOUNDARY = "\r\n--*****--\r\n".getBytes(StandardCharsets.US_ASCII);

    private final HttpServer server;
    private final Path root;
    private final String user;
    private final String password;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    /** Upload id to its model: Path, and Files with Path, Length and IsMain. */
    private final Map<String, JSONObject> uploads = new ConcurrentHashMap<>();

    public SlideServer(int port, Path root, String user, String password) throws IOException {
        this.root = root;
        this.user = user;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws IOException {
        SlideServer slideServer = new SlideServer(Integer.parseInt(args[0]), Paths.get(args[1]), args[2], args[3]);
        System.out.println("Slide server stand-in at " + slideServer.getUrl() + " serving " + Paths.get(args[1]).toAbsolutePath());
    }

    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String path = exchange.getRequestURI().getPath();
            boolean post = exchange.getRequestMethod().equals("POST");
            if (path.equals("/api/signin")) {
                boolean known = user.equals(query.get("username")) && password.equals(query.get("password"));
                String sessionId = UUID.randomUUID().toString();
                if (known) {
                    sessions.add(sessionId);
                }
                reply(exchange, known ? 200 : 401, known ? sessionId : "Wrong user name or password");
                return;
            }
            String sessionId = query.getOrDefault("sessionID", query.get("sessionId"));
            if (sessionId == null || !sessions.contains(sessionId)) {
                exchange.getRequestBody().transferTo(OutputStream.nullOutputStream());
                reply(exchange, 401, "Unknown session");
            } else if (path.equals("/api/ping")) {
                reply(exchange, 200, "true");
            } else if (path.equals("/api/slideinfo")) {
                Map<String, Object> info = SlideFile.info(root.resolve(query.get("slide")).toFile());
                reply(exchange, info == null ? 404 : 200, info == null ? "No such slide" : new JSONObject(info).toString());
            } else if (path.equals("/api/fingerprint")) {
                reply(exchange, 200, SlideFile.fingerprint(root.resolve(query.get("slide")).toFile()));
            } else if (path.equals("/api/thumbnail")) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(SlideFile.thumbnail(root.resolve(query.get("slide")).toFile(),
                        Integer.parseInt(query.get("width")), Integer.parseInt(query.get("height"))), "png", png);
                reply(exchange, 200, png.toByteArray());
            } else if (path.equals("/transfer/Upload") && post) {
                String uploadId = UUID.randomUUID().toString();
                uploads.put(uploadId, new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                reply(exchange, 200, new JSONObject().put("Id", uploadId).toString());
            } else if (path.startsWith("/transfer/Upload/")) {
                JSONObject upload = uploads.get(path.substring("/transfer/Upload/".length()));
                if (upload == null) {
                    exchange.getRequestBody().transferTo(OutputStream.nullOutputStream());
                    reply(exchange, 404, "Unknown upload");
                } else if (post) {
                    receive(exchange, upload, query.get("path"));
                    reply(exchange, 200, "");
                } else {
                    reply(exchange, 200, status(upload).toString());
                }
            } else if (path.equals("/transfer/Download")) {
                Path slide = root.resolve(query.get("image"));
                String file = query.getOrDefault("path", "");
                sendFile(exchange, file.isEmpty() ? slide : slide.resolveSibling(file));
            } else {
                reply(exchange, 404, "Not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, String.valueOf(e));
        }
    }

    /**
     * Stores the multipart body's one part at the upload's Path joined with path.
     */
    private void receive(HttpExchange exchange, JSONObject upload, String path) throws IOException {
        Path target = root.resolve(upload.optString("Path", "")).resolve(path);
        Files.createDirectories(target.getParent());
        InputStream body = new BufferedInputStream(exchange.getRequestBody());
        // the part's headers end at the first empty line
        for (int matched = 0, next; matched < 4; ) {
            if ((next = body.read()) == -1) {
                throw new IOException("The multipart body has no part");
            }
            matched = next == "\r\n\r\n".charAt(matched) ? matched + 1 : (next == '\r' ? 1 : 0);
        }
        Files.copy(body, target, StandardCopyOption.REPLACE_EXISTING);
        try (RandomAccessFile file = new RandomAccessFile(target.toFile(), "rw")) {
            byte[] tail = new byte[CLOSING_BOUNDARY.length];
            if (file.length() != length(upload, path) && file.length() >= tail.length) {
                file.seek(file.length() - tail.length);
                file.readFully(tail);
                if (Arrays.equals(tail, CLOSING_BOUNDARY)) {
                    file.setLength(file.length() - tail.length);
                }
            }
        }
    }

    /**
     * Each file of the upload, Complete once all of its Length arrived.
     */
    private JSONObject status(JSONObject upload) throws IOException {
        JSONArray files = new JSONArray();
        for (Object file : upload.getJSONArray("Files")) {
            String path = ((JSONObject) file).getString("Path");
            File stored = root.resolve(upload.optString("Path", "")).resolve(path).toFile();
            files.put(new JSONObject().put("Path", path).put("Complete", stored.isFile() && stored.length() == length(upload, path)));
        }
        return new JSONObject().put("Files", files);
    }

    private static long length(JSONObject upload, String path) {
        for (Object file : upload.getJSONArray("Files")) {
            if (((JSONObject) file).getString("Path").equals(path)) {
                return ((JSONObject) file).getLong("Length");
            }
        }
        return -1;
    }

    private static void sendFile(HttpExchange exchange, Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            reply(exchange, 404, "No such file");
            return;
        }
        exchange.sendResponseHeaders(200, Files.size(file));
        Files.copy(file, exchange.getResponseBody());
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        reply(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyAndValue = pair.split("=", 2);
            query.put(keyAndValue[0], keyAndValue.length < 2 ? "" : URLDecoder.decode(keyAndValue[1], StandardCharsets.UTF_8));
        }
        return query;
    }
}
