// Plain stand-in of the ads server that com.symedor.ads.AdsManagementService asks for an ad (ad
// services are not rebuilt): answers GET /api/ads/v1/ads with the ad in ad.json beside this file,
// "{server}" there standing for this server's address, and serves the ad's icon, ad_icon.png.
// Start from the project root: java stubs/server/AdsServer.java [port]   (default 8091)
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class AdsServer {
    private static final Path FOLDER = Paths.get("stubs", "server");

    private final HttpServer server;

    public static void main(String[] args) throws IOException {
        AdsServer server = new AdsServer(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
        System.out.println("Ads server at " + server.url());
    }

    public AdsServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/ads/v1/ads", exchange -> send(exchange,
                Files.readString(FOLDER.resolve("ad.json")).replace("{server}", url()).getBytes(StandardCharsets.UTF_8)));
        server.createContext("/ad_icon.png", exchange -> send(exchange, Files.readAllBytes(FOLDER.resolve("ad_icon.png"))));
        server.start();
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
