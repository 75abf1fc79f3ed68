/*
 * Stand-in for the LAN alert server that AlertService polls; it is not the real server. Run as
 * java stubs/AlertServer.java ALERTS_FILE [PORT]
 * It listens on 127.0.0.1 (port 8095 by default) and reads ALERTS_FILE again on every request.
 * GET /api/native-alerts answers the file's JSON with "serverTime" (now, in seconds since the
 * epoch) put in as the first member of its top-level object; a broken file is served as it
 * stands. Any other path answers an HTML page with the file's content, the dashboard's page.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class AlertServer {
    public static void main(String[] args) throws IOException {
        Path file = Path.of(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8095;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/native-alerts", exchange -> {
            String json = Files.readString(file);
            int open = json.indexOf('{');
            if (open >= 0) {
                String rest = json.substring(open + 1);
                json = json.substring(0, open + 1) + "\"serverTime\":" + System.currentTimeMillis() / 1000
                        + (rest.trim().startsWith("}") ? "" : ",") + rest;
            }
            send(exchange, "application/json; charset=utf-8", json);
        });
        server.createContext("/", exchange -> send(exchange, "text/html; charset=utf-8",
                "<!DOCTYPE html><meta charset=\"utf-8\"><title>防災情報</title><pre>"
                        + Files.readString(file).replace("&", "&amp;").replace("<", "&lt;")
                                .replace(">", "&gt;") + "</pre>"));
        server.start();
        System.out.println("Alert server stand-in on http://127.0.0.1:" + port);
    }

    private static void send(HttpExchange exchange, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
