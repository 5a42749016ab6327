/*
 * Part of the stand-in server (see StandInServer): the answers for device registration, plugins, push and statistics.
 * Device registration gives the device its DEVICE_TOKEN cookie (keeping the one it already has), unregistration
 * clears it; a statistics report must be a JSON object with "seq" and "stats" (as StatisticsTracker sends it).
 */
package stub.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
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
            case "/device/register":
                String token = cookie(request, "DEVICE_TOKEN");
                request.responseHeaders.put("Set-Cookie", "DEVICE_TOKEN="
                        + (token != null ? token : UUID.randomUUID().toString()) + "; Path=/");
                return "{}".getBytes(StandardCharsets.UTF_8);
            case "/device/unregister":
                request.responseHeaders.put("Set-Cookie", "DEVICE_TOKEN=; Max-Age=0; Path=/");
                return "{}".getBytes(StandardCharsets.UTF_8);
            case "/statistics/report":
                final String body = request.text();
                if (!request.headers.getOrDefault("content-type", "").startsWith("application/json")
                        || !body.trim().startsWith("{") || !SEQ.matcher(body).find() || !STATS.matcher(body).find()) {
                    throw new StandInServer.Status(400, "Not a statistics report: " + body);
                }
                return "{}".getBytes(StandardCharsets.UTF_8);
            default:
                return null;
        }
    }

    /** The value of the named cookie the request carries, or null. */
    static String cookie(StandInServer.Request request, String name) {
        for (String part : request.headers.getOrDefault("cookie", "").split("[;,]")) {
            final String[] pair = part.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(name) && !pair[1].isEmpty()) {
                return pair[1];
            }
        }
        return null;
    }
}
