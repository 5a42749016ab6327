/*
 * Stand-in for the maker's MFR server, which can't be had: a small HTTP server on loopback. It serves the content
 * written into its folder (GET: the file at the request's path; a path's query, if any, may pick "<path>?<query>"),
 * keeps every request the app makes so a test or a try can read it back, and answers the posts as the app expects,
 * from the request (see answer()).
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInServer {

    /** A request the app made. */
    public static class Request {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, String> headers;
        public final byte[] body;
        /** Headers a route adds to its answer (e.g. Set-Cookie). */
        public final Map<String, String> responseHeaders = new LinkedHashMap<>();

        Request(String method, String path, String query, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + " " + text();
        }
    }

    /** Thrown by a route to answer with another status than 200 (e.g. 401), with the given body. */
    public static class Status extends RuntimeException {
        final int code;
        final byte[] body;

        public Status(int code, String body) {
            super("HTTP " + code);
            this.code = code;
            this.body = body.getBytes(StandardCharsets.UTF_8);
        }
    }

    /** Answers the requests of one part of the app; null leaves the request to the next route. */
    interface Route {
        byte[] answer(Request request, StandInServer server) throws IOException;
    }

    private final List<Route> routes = List.of(new CoreRoutes(), new ScreensRoutes(), new AuthRoutes(),
            new MessagesRoutes(), new DebugRoutes(), new PluginsRoutes());
    private final HttpServer server;
    private final Path content;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());

    private StandInServer(Path content) throws IOException {
        this.content = content;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on a free loopback port that serves the files under content. */
    public static StandInServer start(Path content) throws IOException {
        return new StandInServer(content);
    }

    public void stop() {
        server.stop(0);
    }

    /** The base URL the app is to use as its server. */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public Path content() {
        return content;
    }

    /** Writes a document that the server then serves at path. */
    public void put(String path, String text) throws IOException {
        final Path file = file(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /** The requests made so far whose path starts with prefix, oldest first. */
    public List<Request> received(String prefix) {
        final List<Request> result = new ArrayList<>();
        synchronized (requests) {
            for (Request r : requests) {
                if (r.path.startsWith(prefix)) {
                    result.add(r);
                }
            }
        }
        return result;
    }

    private Path file(String path) {
        return content.resolve(path.replaceFirst("^/+", ""));
    }

    private void handle(HttpExchange exchange) throws IOException {
        final Map<String, String> headers = new LinkedHashMap<>();
        exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), String.join(",", v)));
        final Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                exchange.getRequestURI().getRawQuery(), headers, readAll(exchange.getRequestBody()));
        requests.add(request);
        byte[] answer;
        int status = 200;
        try {
            answer = answer(request);
            if (answer == null) {
                status = 404;
                answer = new byte[0];
            }
        } catch (Status e) {
            status = e.code;
            answer = e.body;
        } catch (RuntimeException e) {
            status = 500;
            answer = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        request.responseHeaders.forEach((k, v) -> exchange.getResponseHeaders().add(k, v));
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /**
     * The answer to a request: a route's, else the document at its path (with its query first, if one is there),
     * else for a post an empty JSON object; null is 404.
     */
    protected byte[] answer(Request request) throws IOException {
        for (Route route : routes) {
            final byte[] answer = route.answer(request, this);
            if (answer != null) {
                return answer;
            }
        }
        if (request.query != null) {
            final Path withQuery = file(request.path + "?" + request.query);
            if (Files.isRegularFile(withQuery)) {
                return Files.readAllBytes(withQuery);
            }
        }
        final Path file = file(request.path);
        if (Files.isRegularFile(file)) {
            return Files.readAllBytes(file);
        }
        return "POST".equals(request.method) ? "{}".getBytes(StandardCharsets.UTF_8) : null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
