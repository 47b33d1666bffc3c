/*
 * Stand-in for the licence server (the licence proxy LicenseConfig posts to), which cannot be
 * had here. A small HTTP server on loopback that answers every POST in the JSON form
 * LicenseConfig reads, and always refuses: it grants no licence.
 *
 * Start:  java stubs/LicenseServerStub.java [port]       (default port 8765)
 * Use:    java -Dapp.proxyUrl=http://127.0.0.1:8765/api/license -jar target/repertoire-manager-1.0.0.jar
 */

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServerStub {

    private static final String REFUSAL =
            "{\"success\":false,\"error\":\"License key not recognised for this email\"}";

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            boolean post = "POST".equals(exchange.getRequestMethod());
            byte[] body = (post ? REFUSAL : "{\"success\":false,\"error\":\"POST only\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(post ? 200 : 405, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Licence server stand-in (always refuses) on http://127.0.0.1:" + port + "/");
    }
}
