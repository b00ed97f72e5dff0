// Working replacement of the upload server that FileToNet's NetworkManagementService talks to (the
// real service can't be had). It hands out upload sessions with a part size and an expiry date,
// writes each part at its place in the file, answers the last part with a link at which it serves
// the whole file, deletes on request and tells which sessions it no longer holds.
// Start: java stubs/server/UploadServer.java [port]   (default 8090, FileToNet's default address)
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class UploadServer {
    static final int PART_SIZE = 64 * 1024;
    static final long SESSION_TIME = 60 * 60 * 1000;

    /** An upload session: its file in the folder is named by the session id */
    static class Upload {
        long expiry;
        String name;
        String key;
    }

    private final HttpServer server;
    private final Path folder;
    private final Map<String, Upload> sessions = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        UploadServer server = new UploadServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("Upload server at " + server.url());
    }

    public UploadServer(int port) throws IOException {
        folder = Files.createTempDirectory("uploads");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/session", this::session);
        server.createContext("/upload", this::upload);
        server.createContext("/files/", this::file);
        server.createContext("/delete", this::delete);
        server.createContext("/validate", this::validate);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void session(HttpExchange exchange) throws IOException {
        String id = UUID.randomUUID().toString();
        Upload upload = new Upload();
        upload.expiry = System.currentTimeMillis() + SESSION_TIME;
        sessions.put(id, upload);
        answer(exchange, 200, "{\"server\":\"" + base(exchange) + "\",\"session\":\"" + id + "\",\"partSize\":" + PART_SIZE
                + ",\"expiry\":" + upload.expiry + "}");
    }

    /** ?session=&name=&range=first-last/total, the part in the body */
    private void upload(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String id = query.get("session");
        Upload upload = sessions.get(id);
        byte[] part = exchange.getRequestBody().readAllBytes();
        if (upload == null || upload.expiry < System.currentTimeMillis()) {
            answer(exchange, 200, "{\"error\":\"unknown session\"}");
            return;
        }
        String[] range = query.get("range").split("[-/]");
        try (RandomAccessFile file = new RandomAccessFile(folder.resolve(id).toFile(), "rw")) {
            file.seek(Long.parseLong(range[0]));
            file.write(part);
        }
        if (Long.parseLong(range[1]) + 1 < Long.parseLong(range[2])) {
            answer(exchange, 200, "{\"status\":0}");
            return;
        }
        upload.name = query.get("name");
        upload.key = UUID.randomUUID().toString();
        String link = base(exchange) + "/files/" + id + "/" + URLEncoder.encode(upload.name, StandardCharsets.UTF_8);
        answer(exchange, 200, "{\"status\":1,\"link\":\"" + link + "\",\"key\":\"" + upload.key + "\",\"server\":\""
                + base(exchange) + "\"}");
    }

    /** /files/{session}/{name}: the uploaded file */
    private void file(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().split("/")[2];
        Upload upload = sessions.get(id);
        if (upload == null || upload.key == null) {
            answer(exchange, 404, "{\"error\":\"not found\"}");
            return;
        }
        byte[] content = Files.readAllBytes(folder.resolve(id));
        exchange.sendResponseHeaders(200, content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content);
        }
    }

    /** ?session=&key=: deletes an uploaded file whose key matches */
    private void delete(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        Upload upload = sessions.get(query.get("session"));
        if (upload != null && (upload.key == null || !upload.key.equals(query.get("key")))) {
            answer(exchange, 403, "{\"error\":\"wrong key\"}");
            return;
        }
        sessions.remove(query.get("session"));
        Files.deleteIfExists(folder.resolve(query.get("session")));
        answer(exchange, 200, "{\"status\":1}");
    }

    /** The body holds session ids, one a line; answers those it no longer holds */
    private void validate(HttpExchange exchange) throws IOException {
        StringBuilder missing = new StringBuilder();
        for (String id : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
            if (!id.isEmpty() && !sessions.containsKey(id)) {
                missing.append(missing.length() == 0 ? "\"" : ",\"").append(id).append('"');
            }
        }
        answer(exchange, 200, "{\"missing\":[" + missing + "]}");
    }

    private static String base(HttpExchange exchange) {
        return "http://" + exchange.getRequestHeaders().getFirst("Host");
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
        }
        return query;
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
