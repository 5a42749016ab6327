/*
 * Holds one survey's answers as strings keyed by question id, plus started and submitted flags,
 * and stores them in the application's prefixed preferences. load and save read and write the
 * answer map under a key for each survey. The flags live in two comma-separated id lists that all
 * surveys share. buildSubmission asks each question to parse its stored string and turns the
 * results into one submission JSON with basic, matrix and text answer arrays.
 */
package se.evrivik.lib.esmaker;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.messenger.MfrApplication;
import se.evrivik.lib.messenger.PrefixedPreferences;

@SuppressWarnings("WeakerAccess")
public class SurveyResponse
{
    /**
     * Values are the raw answer strings that each Question formats and parses. load merges into
     * this map without clearing it; only reset clears it.
     */
    private final Map<String, String> answers = new HashMap<>();
    private final String surveyId;
    private boolean    started;
    private boolean    submitted;

    public SurveyResponse(String publicationId)
    {
        surveyId = publicationId;
    }

    private String getPreferenceKey()
    {
        // Each survey id gets its own preference key, so surveys do not overwrite each other's
        // answers.
        return String.format("se.evrivik.lib.mfr.esmaker.SurveyResponse.%s", surveyId);
    }

    public void setStarted(boolean isStarted)
    {
        started = isStarted;
    }

    public void setSubmitted(boolean isSubmitted)
    {
        submitted = isSubmitted;
    }

    /**
     * This only changes memory; save must be called for the cleared answers and flags to reach the
     * preferences.
     */
    public void reset()
    {
        started = false;
        submitted = false;
        answers.clear();
    }

    public JSONObject toJsonObject() throws JSONException
    {
        JSONObject result = new JSONObject();

        for (Map.Entry<String, String> entry : answers.entrySet()) {
            // Each value goes in as a string, so an answer that is itself JSON ends up nested as
            // escaped text rather than as an object.
            result.put(entry.getKey(), entry.getValue());
        }

        return result;
    }

    public String toJsonString() throws JSONException
    {
        return toJsonObject().toString();
    }

    public boolean isStarted()
    {
        return started;
    }

    public boolean isSubmitted()
    {
        return submitted;
    }

    public void putAnswer(Question _question, String rs_value)
    {
        putValue(_question.getId(), rs_value);
    }

    public String getAnswer(String rs_question)
    {
        return answers.get(rs_question);
    }

    /**
     * For each listed type, every non-empty free text becomes an entry with the question id, the
     * alternative id, the text, and IsEncrypted false. Other types, such as Comment, add nothing.
     * Question ids and free-text keys must be numeric strings, or Integer.parseInt throws
     * NumberFormatException, which is not caught here.
     */
    private JSONArray buildTextAnswers(Iterable<Question> question) throws JSONException
    {
        JSONArray result = new JSONArray();

        for (Question question3 : question) {
            String answermsg = getAnswerFor(question3);

            if (!TextUtils.isEmpty(answermsg)) {
                switch (question3.getType()) {
                    case OneChoice:
                    case DropDown:
                    case MultiChoice:
                    case HPS:
                    case SingleMatrix:
                    case MultiMatrix:
                    case FreeText:
                        Question.Answer answer = question3.parseAnswer(answermsg);

                        for (Map.Entry<String, String> freetext : answer.getFreeTexts().entrySet()) {
                            int step = Integer.parseInt(freetext.getKey());
                            String text = freetext.getValue();

                            if (!TextUtils.isEmpty(text)) {
                                result.put(new JSONObject().put("QuestionId", Integer.parseInt(question3.getId()))
                                                           .put("AlternativeId", step)
                                                           .put("Data", text)
                                                           .put("IsEncrypted", false));
                            }
                        }
                        break;
                }
            }
        }

        return result;
    }
    /**
     * Replaces any earlier answer stored for the same question id.
     */
    public void putValue(String rs_question, String rs_response)
    {
        answers.put(rs_question, rs_response);
    }
    /**
     * Writes the answers first and then updates both id lists. If serializing fails, the failure
     * is logged and none of the three writes happen.
     */
    public void save(Context context)
    {
        PrefixedPreferences pref = getStore(context);

        try {
            pref.putString(getPreferenceKey(), toJsonString());
            // Each list is rewritten only when this survey's membership in it changes.
            updateIdList(surveyId, submitted, pref, "se.evrivik.lib.mfr.esmaker.SubmittedSurveyIds");
            updateIdList(surveyId, started, pref, "se.evrivik.lib.mfr.esmaker.StartedSurveyIds");
        }
        catch (JSONException e) {
            Logger.error("Error saving ESMaker survey responses", e);
        }
    }

    public String getAnswerFor(Question _question)
    {
        return getAnswer(_question.getId());
    }

    /**
     * If nothing is stored, the answer map is left unchanged and the flags are still read from the
     * shared lists. A parse failure is logged and skips the flag reads, so the flags keep their
     * previous values.
     */
    public void load(Context context)
    {
        PrefixedPreferences pref = getStore(context);

        try {
            fromJsonString(pref.getString(getPreferenceKey(), null));
            setSubmitted(containsSubmitted(pref, surveyId));
            setStarted(containsStarted(pref, surveyId));
        }
        catch (JSONException e) {
            Logger.error("Error loading ESMaker survey responses", e);
        }
    }

    /**
     * Produces one entry for each chosen alternative of the one-choice, drop-down, multi-choice
     * and HPS types. For example, question "12" with choices ["4","7"] gives {QuestionId:12,
     * AlternativeId:4} and {QuestionId:12, AlternativeId:7}. Matrix and free-text answers come
     * from the other builders.
     */
    private JSONArray buildBasicAnswers(Iterable<Question> question) throws JSONException
    {
        JSONArray result = new JSONArray();

        for (Question question2 : question) {
            switch (question2.getType()) {
                case OneChoice:
                case DropDown:
                case MultiChoice:
                case HPS:
                    String answermsg = getAnswerFor(question2);

                    if (!TextUtils.isEmpty(answermsg)) {
                        Question.Answer answer = question2.parseAnswer(answermsg);

                        for (String step : answer.getChoices()) {
                            JSONObject alternative = new JSONObject();
                            alternative.put("QuestionId", Integer.parseInt(question2.getId()));
                            alternative.put("AlternativeId", Integer.parseInt(step));
                            result.put(alternative);
                        }
                    }
                    break;
            }
        }

        return result;
    }

    /**
     * The matrix maps a vertical alternative id to the horizontal ids chosen under it, and each
     * pair becomes one entry. For example, {"3": ["10","11"]} gives two entries with
     * VerticalAlternativeId 3 and HorisontalAlternativeId 10 and 11. A null matrix adds nothing.
     */
    private JSONArray buildMatrixAnswers(Iterable<Question> question) throws JSONException
    {
        JSONArray result = new JSONArray();

        for (Question question1 : question) {
            switch (question1.getType()) {
                case SingleMatrix:
                case MultiMatrix:
                    String answermsg = getAnswerFor(question1);

                    if (!TextUtils.isEmpty(answermsg)) {
                        Question.Answer answer = question1.parseAnswer(answermsg);
                        Map<String, List<String>> matrix = answer.getMatrixChoices();

                        if (matrix != null) {
                            for (Map.Entry<String, List<String>> alternative1 : matrix.entrySet()) {
                                String columnstep = alternative1.getKey();
                                List<String> row = alternative1.getValue();

                                for (String alternativestep : row) {
                                    JSONObject alternative = new JSONObject();
                                    alternative.put("QuestionId", Integer.parseInt(question1.getId()));
                                    alternative.put("HorisontalAlternativeId", Integer.parseInt(alternativestep));
                                    alternative.put("VerticalAlternativeId", Integer.parseInt(columnstep));
                                    result.put(alternative);
                                }
                            }
                        }
                    }
                    break;
            }
        }

        return result;
    }

    /**
     * A null string, which load passes when nothing is stored, is ignored. Malformed JSON throws
     * JSONException.
     */
    public void fromJsonString(String value3) throws JSONException
    {
        if (value3 == null) {
            return;
        }

        loadFromJson(new JSONObject(value3));
    }

    public void loadFromJson(JSONObject jsonObject) throws JSONException
    {
        // Entries are merged into the current answers, overwriting the same ids and keeping all
        // others.
        for (Iterator<String> iterator = jsonObject.keys(); iterator.hasNext(); ) {
            String key = iterator.next();
            putValue(key, jsonObject.getString(key));
        }
    }

    /**
     * Worktime, Completed and Paused are fixed values. The questions are iterated once by each of
     * the three builders, so the Iterable must support being iterated again.
     */
    public String buildSubmission(Iterable<Question> question, int i_publicationId) throws JSONException
    {
        return new JSONObject().put("PublicationId", i_publicationId)
                               .put("Worktime", 1)
                               .put("Completed", true)
                               .put("Paused", false)
                               .put("AnswerBasics", buildBasicAnswers(question))
                               .put("AnswerMatrices", buildMatrixAnswers(question))
                               .put("AnswerTexts", buildTextAnswers(question))
                               .toString();
    }

    private static PrefixedPreferences getStore(Context context)
    {
        // The application context must be an MfrApplication; any other application class causes a
        // ClassCastException.
        return ((MfrApplication) context.getApplicationContext()).getPreferences();
    }

    /**
     * Reads the shared submitted list directly, without loading any answers.
     */
    public static boolean isSubmittedSurvey(Context context, String s_publicationId)
    {
        return containsSubmitted(getStore(context), s_publicationId);
    }

    private static boolean containsSubmitted(PrefixedPreferences pref, String s_publicationId)
    {
        return readIdList(pref, "se.evrivik.lib.mfr.esmaker.SubmittedSurveyIds").contains(s_publicationId);
    }

    /**
     * Reads the shared started list directly, without loading any answers.
     */
    public static boolean isStartedSurvey(Context context, String s_publicationId)
    {
        return containsStarted(getStore(context), s_publicationId);
    }

    private static boolean containsStarted(PrefixedPreferences pref, String rs_publicationId)
    {
        return readIdList(pref, "se.evrivik.lib.mfr.esmaker.StartedSurveyIds").contains(rs_publicationId);
    }

    /**
     * Creates the response and loads its stored answers and flags in one step.
     */
    public static SurveyResponse forSurvey(Context context, String s_publicationId)
    {
        SurveyResponse response = new SurveyResponse(s_publicationId);
        response.load(context);
        return response;
    }

    /**
     * Adds the id when it should be present and is missing, and removes it when it should be
     * absent and is listed. remove(Object) drops only the first occurrence.
     */
    private static void updateIdList(String rs_item, boolean isPresent, PrefixedPreferences _pref, String rs_key)
    {
        List<String> itemsStore = readIdList(_pref, rs_key);
        boolean isChanged = false;

        if (isPresent && !itemsStore.contains(rs_item)) {
            itemsStore.add(rs_item);
            isChanged = true;
        }
        else if (!isPresent && itemsStore.contains(rs_item)) {
            itemsStore.remove(rs_item);
            isChanged = true;
        }

        if (isChanged) {
            writeIdList(itemsStore, _pref, rs_key);
        }
    }

    // Ids are kept in the preferences as a comma-separated list
    private static List<String> readIdList(PrefixedPreferences _pref, String rs_key)
    {
        // A missing or empty value gives an empty list, because TextUtils.split returns no items
        // for an empty string. For example, "5,9" gives ["5","9"].
        String s_items = _pref.getString(rs_key, "");
        List<String> result = new ArrayList<>();

        for (String step : TextUtils.split(s_items, ",")) {
            result.add(step);
        }

        return result;
    }

    private static void writeIdList(List<String> items, PrefixedPreferences _pref, String rs_key)
    {
        _pref.putString(rs_key, TextUtils.join(",", items));
    }
}
