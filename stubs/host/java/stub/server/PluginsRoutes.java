/*
 * Part of the stand-in server (see StandInServer): the answers for surveys, media and spot prices.
 * The ES-Maker publication lists (esmaker/publications/<apikey>/<portalkey>) and surveys
 * (esmaker/surveys/<apikey>/<portalkey>/<publication id>), the Mobizoft media lists (at the plugin's url) and the spot
 * prices (spotprices/<company>/<region>) are documents a test writes; they are served as they are.
 * A survey's answers (POST esmaker/answers/<apikey>/<portalkey>, JSON) must name the Publication.Id of a survey under
 * the same keys, and only questions and alternatives of that survey; the server keeps them, newest last, in the JSON
 * array esmaker/answers/<apikey>/<portalkey>/<PublicationId>.json and answers {"Id":<number of the answer>}.
 * Anything else is refused (500), which the app takes for a failed submission.
 */
package stub.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

class PluginsRoutes implements StandInServer.Route {

    private static final String ANSWERS = "/esmaker/answers/";

    @Override
    public byte[] answer(StandInServer.Request request, StandInServer server) throws IOException {
        if (!"POST".equals(request.method) || !request.path.startsWith(ANSWERS)) {
            return null;
        }
        final String keys = request.path.substring(ANSWERS.length()).replaceAll("/+$", "");
        try {
            final JSONObject answer = new JSONObject(request.text());
            final int publicationId = answer.getInt("PublicationId");
            final Map<Integer, Set<Integer>> questions = findSurvey(server.content().resolve("esmaker/surveys/" + keys),
                    publicationId);
            if (questions == null) {
                throw new IllegalArgumentException("No survey with Publication.Id " + publicationId + " for " + keys);
            }
            check(answer.getJSONArray("AnswerBasics"), questions, "AlternativeId");
            check(answer.getJSONArray("AnswerMatrices"), questions, "HorisontalAlternativeId", "VerticalAlternativeId");
            check(answer.getJSONArray("AnswerTexts"), questions, "AlternativeId");

            final String kept = "esmaker/answers/" + keys + "/" + publicationId + ".json";
            final Path file = server.content().resolve(kept);
            final JSONArray answers = Files.isRegularFile(file)
                    ? new JSONArray(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)) : new JSONArray();
            answers.put(answer);
            server.put(kept, answers.toString());
            return new JSONObject().put("Id", answers.length()).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Not a survey answer: " + e.getMessage());
        }
    }

    /** The questions (id to alternative ids) of the survey with the given Publication.Id in folder, or null. */
    private static Map<Integer, Set<Integer>> findSurvey(Path folder, int publicationId) throws IOException {
        if (!Files.isDirectory(folder)) {
            return null;
        }
        final List<Path> files = new ArrayList<>();
        try (Stream<Path> list = Files.list(folder)) {
            list.filter(Files::isRegularFile).forEach(files::add);
        }
        for (Path file : files) {
            try {
                final JSONObject survey = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                if (survey.getJSONObject("Publication").optInt("Id") != publicationId) {
                    continue;
                }
                final Map<Integer, Set<Integer>> questions = new HashMap<>();
                final JSONArray pages = survey.optJSONArray("Pages");
                for (int p = 0; pages != null && p < pages.length(); p++) {
                    final JSONArray list = pages.getJSONObject(p).optJSONArray("Questions");
                    for (int q = 0; list != null && q < list.length(); q++) {
                        final JSONObject question = list.getJSONObject(q);
                        final Set<Integer> alternatives = new HashSet<>();
                        final JSONArray alts = question.optJSONArray("Alternatives");
                        for (int a = 0; alts != null && a < alts.length(); a++) {
                            alternatives.add(alts.getJSONObject(a).getInt("Id"));
                        }
                        questions.put(question.getInt("Id"), alternatives);
                    }
                }
                return questions;
            } catch (JSONException ignored) {
                // not a survey document
            }
        }
        return null;
    }

    private static void check(JSONArray entries, Map<Integer, Set<Integer>> questions, String... alternativeKeys)
            throws JSONException {
        for (int i = 0; i < entries.length(); i++) {
            final JSONObject entry = entries.getJSONObject(i);
            final Set<Integer> alternatives = questions.get(entry.getInt("QuestionId"));
            if (alternatives == null) {
                throw new IllegalArgumentException("No such question: " + entry);
            }
            for (String key : alternativeKeys) {
                if (!alternatives.contains(entry.getInt(key))) {
                    throw new IllegalArgumentException("No such alternative: " + entry);
                }
            }
        }
    }
}
