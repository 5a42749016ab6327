/*
 * Part of the stand-in server (see StandInServer): the answers for messages, message groups and push registration.
 * The message list and the message groups are the documents messages/<company> and messagegroups/<company> that a
 * test writes (served as files). Push registrations are kept: a form post to /push/register (company_name,
 * type=FCM, identifier) adds the identifier to the document push/<company>, one a line; /push/unregister removes
 * it. A registration that lacks one of these fields is refused.
 */
package stub.server;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

class MessagesRoutes implements StandInServer.Route {

    @Override
    public byte[] answer(StandInServer.Request request, StandInServer server) throws IOException {
        if (!"POST".equals(request.method)
                || !(request.path.equals("/push/register") || request.path.equals("/push/unregister"))) {
            return null;
        }
        final Map<String, String> form = form(request.text());
        final String company = form.getOrDefault("company_name", "");
        final String identifier = form.getOrDefault("identifier", "");
        if (company.isEmpty() || identifier.isEmpty() || !"FCM".equals(form.get("type"))) {
            throw new IllegalArgumentException("Not a push registration: " + request.text());
        }
        synchronized (this) {
            final Path file = server.content().resolve("push").resolve(company);
            final Set<String> registered = new LinkedHashSet<>();
            if (Files.isRegularFile(file)) {
                registered.addAll(Files.readAllLines(file, StandardCharsets.UTF_8));
            }
            if (request.path.equals("/push/register")) {
                registered.add(identifier);
            } else {
                registered.remove(identifier);
            }
            Files.createDirectories(file.getParent());
            Files.write(file, registered, StandardCharsets.UTF_8);
        }
        return "{}".getBytes(StandardCharsets.UTF_8);
    }

    /** The fields of an application/x-www-form-urlencoded body. */
    static Map<String, String> form(String body) {
        final Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                final int eq = pair.indexOf('=');
                fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }
}
