/*
 * Stand-in for Modrinth's version API, on localhost: GET /v2/project/<slug>/version answers a JSON array
 * of {"version_number": ...}, newest first, for the one slug and the versions given; any other path is 404.
 * java -cp <stand-in jar> standin.ModrinthStandIn PORT SLUG VERSION... (newest first)
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public final class ModrinthStandIn {

    private ModrinthStandIn() {
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], Arrays.asList(args).subList(2, args.length));
        System.out.println("[modrinth] serving " + args[1] + " on http://localhost:" + server.getAddress().getPort());
    }

    /** Starts serving; port 0 takes a free one (see getAddress()). */
    public static HttpServer start(int port, String slug, List<String> versions) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        String body = versions.stream()
                .map(version -> "{\"version_number\":\"" + version.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}")
                .collect(Collectors.joining(",", "[", "]"));
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestMethod().equals("GET")
                    && exchange.getRequestURI().getPath().equals("/v2/project/" + slug + "/version");
            byte[] bytes = (found ? body : "{\"error\":\"not_found\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(found ? 200 : 404, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }
}
