/*
 * Stand-in for the SDK's server, which can't be had. Run: java stubs/server/ElateServer.java <port>
 * GET /config/ answers stubs/server/config.json with trackingHost set to this server's own address;
 * POST /tracker/, /rating/ and /push/config/ are taken. Each request is printed as one line.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ElateServer implements HttpHandler {
    /** each request's line, as printed */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final HttpServer server;

    public ElateServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // Contexts match by prefix, so a path such as /config/x also reaches handle, but it then
        // falls into the body-logging branch.
        for (String path : new String[]{"/config/", "/tracker/", "/rating/", "/push/config/"}) {
            server.createContext(path, this);
        }
        server.start();
    }

    public String address() {
        // getAddress reports the port actually bound, which matters when 0 was passed.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String answer = "{}";
        if (path.equals("/config/")) {
            log(path + " " + exchange.getRequestURI().getRawQuery());
            // The path is relative to the working directory, so the server must be started from
            // the project root.
            String config = Files.readString(Paths.get("stubs/server/config.json")).trim();
            answer = config.substring(0, config.lastIndexOf('}')) + ",\"trackingHost\":\"" + address() + "\"}";
        } else {
            log(path + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        // The length is given in bytes, not characters, so non-ASCII answers are framed correctly.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void log(String line) {
        System.out.println(line);
        // A LinkedBlockingQueue lets the server thread add lines while a test thread polls them.
        received.add(line);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("listening on " + new ElateServer(Integer.parseInt(args[0])).address());
    }
}
