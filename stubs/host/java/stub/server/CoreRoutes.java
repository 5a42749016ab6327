/*
 * Part of the stand-in server (see StandInServer): the answers for device registration, plugins, push and statistics.
 * A statistics report must be a JSON object with "seq" and "stats" (as StatisticsHelper2 sends it); other posts
 * (device registration and unregistration, push) get the server's default answer.
 */
package stub.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

class CoreRoutes implements StandInServer.Route {

    private static final Pattern SEQ = Pattern.compile("\"seq\"\\s*:\\s*\\d+");
    private static final Pattern STATS = Pattern.compile("\"stats\"\\s*:\\s*\\[");

    @Override
    public byte[] answer(StandInServer.Request request, StandInServer server) throws IOException {
        if (!"POST".equals(request.method)) {
            return null;
        }
        switch (request.path) {
            case "/statistics/report":
                final String body = request.text();
                if (!request.headers.getOrDefault("content-type", "").startsWith("application/json")
                        || !body.trim().startsWith("{") || !SEQ.matcher(body).find() || !STATS.matcher(body).find()) {
                    throw new IllegalArgumentException("Not a statistics report: " + body);
                }
                return "{}".getBytes(StandardCharsets.UTF_8);
            default:
                return null;
        }
    }
}
