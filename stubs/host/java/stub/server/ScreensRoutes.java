/*
 * Part of the stand-in server (see StandInServer): the answers for the screens (send message, feeds).
 *
 * - Send message ("Message" plugin, SendMessageFragment): POST /message (tests give it to the plugin as params
 *   post.url), multipart/form-data with the text parts title, msg, feedback_type, version, [loc, lat, long, map_url],
 *   [name, email, phone, address, zipcode, city], the plugin's post.params, and the photos image1..image4. A message
 *   with some content (a text, a photo or a location) whose contact details fit its feedback type (EMAIL needs an
 *   e-mail address, PHONE a phone number, MAIL name, address, zip code and city) is kept: the text parts under
 *   messages/<n>.json, each photo under messages/<n>/<part name>; the answer is {"success":"messages/<n>.json"}.
 *   Anything else is answered {"error":...}.
 * - Feeds, plugin icons and backgrounds are documents a test writes; the server serves them as files.
 */
package stub.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

class ScreensRoutes implements StandInServer.Route {

    static final String SEND_MESSAGE = "/message";


    @Override
    public byte[] answer(StandInServer.Request request, StandInServer server) throws IOException {
        if (!"POST".equals(request.method) || !SEND_MESSAGE.equals(request.path)) {
            return null;
        }
        try {
            return sendMessage(request, server).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Bad request: " + e.getMessage(), e);
        }
    }

    /** Keeps a posted message with its photos; the answer the app reads ("success" or "error"). */
    private static JSONObject sendMessage(StandInServer.Request request, StandInServer server)
            throws IOException, JSONException {
        final JSONObject fields = new JSONObject();
        final Map<String, byte[]> files = new LinkedHashMap<>();
        if (!DebugRoutes.parseMultipart(request, fields, files)) {
            return new JSONObject().put("error", "not a multipart post");
        }
        if (fields.optString("msg").isEmpty() && fields.optString("title").isEmpty() && files.isEmpty()
                && fields.optString("lat").isEmpty()) {
            return new JSONObject().put("error", "empty message");
        }
        final String missing = missingContact(fields);
        if (missing != null) {
            return new JSONObject().put("error", "no " + missing + " to answer to");
        }
        int n = 1;
        while (Files.exists(server.content().resolve("messages/" + n + ".json"))) {
            n++;
        }
        server.put("messages/" + n + ".json", fields.toString());
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            final Path path = server.content().resolve("messages/" + n + "/" + file.getKey());
            Files.createDirectories(path.getParent());
            Files.write(path, file.getValue());
        }
        return new JSONObject().put("success", "messages/" + n + ".json");
    }

    /** The contact detail that the message's feedback type needs and that it lacks; null if none. */
    private static String missingContact(JSONObject fields) {
        final String type = fields.optString("feedback_type", null);
        if (type == null) {
            return "feedback_type";
        }
        final String[] needed;
        switch (type) {
            case "NONE":
                return null;
            case "EMAIL":
                needed = new String[]{"email"};
                break;
            case "PHONE":
                needed = new String[]{"phone"};
                break;
            case "MAIL":
                needed = new String[]{"name", "address", "zipcode", "city"};
                break;
            default:
                return "known feedback_type";
        }
        for (String field : needed) {
            if (fields.optString(field).trim().isEmpty()) {
                return field;
            }
        }
        return null;
    }
}
