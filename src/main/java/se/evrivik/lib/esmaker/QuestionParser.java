/*
 * Turns a JSON array of question objects into typed Question instances, choosing the subclass from
 * the "Name" field inside each object's "QuestionType" member. parseList walks the array and hands
 * each element to parseItem, keeping only non-null results. An element that fails to parse is
 * logged and skipped, and an element of unknown type is dropped without logging. Text that is not
 * a JSON array yields an empty list rather than an exception.
 */
package se.evrivik.lib.esmaker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.json.JsonDataFactory;
import se.evrivik.lib.common.log.Logger;

final class QuestionParser implements JsonDataFactory<Question> {

    @Override
    public List<Question> parseList(final String jsonString) {
        final List<Question> questions = new ArrayList<>();

        try {
            JSONArray jsonArray = new JSONArray(jsonString);

            // A non-object element throws from getJSONObject outside the inner try. The outer
            // catch then ends the loop, and the questions collected so far are returned.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                try {
                    Question question = parseItem(jsonObject);

                    // parseItem returns null when "QuestionType" is absent or not an object, so
                    // such elements are silently left out.
                    if (question != null) {
                        questions.add(question);
                    }
                } catch (JSONException error) {
                    Logger.error("Error parsing question from JSON", error);
                } catch (Question.UnknownQuestionTypeException ignored) {
                }
            }
        } catch (JSONException error) {
            Logger.error("Error parsing question as JSON", error);
        }

        return questions;
    }

    @Override
    public Question parseItem(final JSONObject jsonObject) throws JSONException {
        // optJSONObject yields null for a missing or non-object member, which falls through to the
        // null return below.
        JSONObject typeObject = jsonObject.optJSONObject("QuestionType");

        if (typeObject != null) {
            String typeName = typeObject.optString("Name");

            switch (Question.QuestionType.parse(typeName)) {
                case OneChoice:
                // DropDown shares the single-choice implementation with OneChoice.
                case DropDown:
                    return new OneChoiceQuestion(jsonObject);
                case MultiChoice:
                    return new MultiChoiceQuestion(jsonObject);
                case FreeText:
                    return new FreeTextQuestion(jsonObject);
                case Comment:
                    return new CommentQuestion(jsonObject);
                case Unknown:
                    throw new Question.UnknownQuestionTypeException("typeName");
                case HPS:
                    return new HpsQuestion(jsonObject);
                case SingleMatrix:
                    return new SingleMatrixPage(jsonObject);
                case MultiMatrix:
                    return new MultiMatrixQuestion(jsonObject);
            }
        }

        return null;
    }
}
