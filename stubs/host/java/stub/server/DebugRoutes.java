/*
 * Part of the stand-in server (see StandInServer): the answers for the debug tools (log upload).
 *
 * - Log upload (Debug plugin, "Send" in the log tool): POST /app/message.php (the path of the maker's log service;
 *   tests give it to the plugin as params post.url), multipart/form-data with text parts (to, from, subject, name,
 *   version, the plugin's post.params) and the file part "logfile". An upload with a "to" address and a log file is
 *   kept: the log under logs/<n>.txt, the text fields under logs/<n>.json; the answer is {"success":"logs/<n>.txt"}.
 *   Anything else is answered {"error":...}, as the maker's service did.
 */
package stub.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class DebugRoutes implements StandInServer.Route {

    static final String LOG_UPLOAD = "/app/message.php";

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("\\bfilename=\"([^\"]*)\"");

    @Override
    public byte[] answer(StandInServer.Request request, StandInServer server) throws IOException {
        if (!"POST".equals(request.method) || !LOG_UPLOAD.equals(request.path)) {
            return null;
        }
        try {
            return json(logUpload(request, server));
        } catch (JSONException e) {
            throw new IllegalArgumentException("Bad request: " + e.getMessage(), e);
        }
    }

    /** Keeps an uploaded log with its fields; the answer the app reads ("success" or "error"). */
    private static JSONObject logUpload(StandInServer.Request request, StandInServer server)
            throws IOException, JSONException {
        final JSONObject fields = new JSONObject();
        final Map<String, byte[]> files = new LinkedHashMap<>();
        if (!parseMultipart(request, fields, files)) {
            return new JSONObject().put("error", "not a multipart upload");
        }
        if (!files.containsKey("logfile")) {
            return new JSONObject().put("error", "no logfile");
        }
        if (fields.optString("to").indexOf('@') < 0) {
            return new JSONObject().put("error", "no recipient");
        }
        int n = 1;
        while (Files.exists(server.content().resolve("logs/" + n + ".txt"))) {
            n++;
        }
        server.put("logs/" + n + ".txt", new String(files.get("logfile"), StandardCharsets.UTF_8));
        server.put("logs/" + n + ".json", fields.toString());
        return new JSONObject().put("success", "logs/" + n + ".txt");
    }

    /**
     * Splits a multipart/form-data post into its text fields and its files (by part name); false if the post is not
     * multipart.
     */
    static boolean parseMultipart(StandInServer.Request request, JSONObject fields, Map<String, byte[]> files)
            throws JSONException {
        final Matcher boundary = BOUNDARY.matcher(String.valueOf(request.headers.get("content-type")));
        if (!boundary.find()) {
            return false;
        }
        final byte[] body = request.body;
        final byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            final int partStart = start + delimiter.length + 2;
            final int next = indexOf(body, delimiter, partStart);
            if (next < 0 || partStart >= body.length) {
                break;
            }
            final byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
            final int contentStart = indexOf(body, headEnd, partStart) + headEnd.length;
            final String head = new String(body, partStart, contentStart - partStart, StandardCharsets.UTF_8);
            final byte[] content = Arrays.copyOfRange(body, contentStart, next - 2);
            final Matcher name = NAME.matcher(head);
            if (name.find()) {
                if (FILE_NAME.matcher(head).find()) {
                    files.put(name.group(1), content);
                } else {
                    fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            start = next;
        }
        return true;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] json(JSONObject value) {
        return value.toString().getBytes(StandardCharsets.UTF_8);
    }
}
