package se.evrivik.lib.esmaker;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.JsonUtils;
import se.evrivik.lib.common.json.JsonDataFactory;
import se.evrivik.lib.common.log.Logger;

/**
 * ES-Maker question.
 */
public abstract class Question {

    /**
     * Settings key that names the earlier question whose answer fills TEXT_PLACEHOLDER in this
     * question's text.
     */
    public static final String SELECTED_PREVIOUS_SURVEY_OBJECT_ID = "SelectedPreviousSurveyObjectId";
    private static JsonDataFactory<Question> factory;
    protected final static String TEXT_PLACEHOLDER = "[text]";
    private String id;
    private String name;
    private boolean active;
    private boolean required;
    private int minimum;
    private int maximum;
    private String previousSurveyObjectId;
    private String comment;
    private int sortOrder;
    private boolean breakout;

    static String decode(String query) {
        return shared.lib.util.core.CommonUtils.decode(query);
    }

    public Question() {
    }

    /**
     * Reads the common question fields from their JSON representation.
     */
    public Question(JSONObject data) throws JSONException {
        setId(JsonUtils.getStringOrNull(data, "Id"));
        setName(decode(JsonUtils.getStringOrNull(data, "Name")));
        setComment(decode(JsonUtils.getStringOrNull(data, "Comment")));
        // A missing "Active" flag counts as active. Without "RequiredSetting", required stays
        // false and minimum and maximum stay 0.
        setActive(data.optBoolean("Active", true));
        setSortOrder(data.optInt("SortOrder", 0));
        JSONObject requiredSettings = data.optJSONObject("RequiredSetting");
        if (requiredSettings != null) {
            setRequired(requiredSettings.optBoolean("Required", false));
            setMinimum(requiredSettings.optInt("Minimum", 0));
            setMaximum(requiredSettings.optInt("Maximum", 0));
        }

        // Without "Settings", previousSurveyObjectId stays null, so fillPlaceholder returns the
        // text unchanged.
        JSONObject settings = data.optJSONObject("Settings");
        if (settings != null) {
            setPreviousSurveyObjectId(settings.optString(Question.SELECTED_PREVIOUS_SURVEY_OBJECT_ID, null));
            setBreakout(settings.optBoolean("Breakout", false));
        }
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * If this question is required to be answered.
     */
    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public int getMinimum() {
        return minimum;
    }

    public void setMinimum(int minimum) {
        this.minimum = minimum;
    }

    public int getMaximum() {
        return maximum;
    }

    public void setMaximum(int maximum) {
        this.maximum = maximum;
    }

    public void setPreviousSurveyObjectId(String previousSurveyObjectId) {
        this.previousSurveyObjectId = previousSurveyObjectId;
    }

    public String getPreviousSurveyObjectId() {
        return previousSurveyObjectId;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public boolean isBreakout() {
        return breakout;
    }

    public void setBreakout(boolean breakout) {
        this.breakout = breakout;
    }

    /**
     * Created on the first call and reused after that.
     */
    public static JsonDataFactory<Question> getFactory() {
        if (factory == null) {
            factory = new QuestionParser();
        }
        return factory;
    }

    /**
     * Create a form fragment for this question.
     *
     * @param arguments The arguments for the fragment.
     * @return The proper form fragment for this question.
     */
    public abstract QuestionFragment createFragment(Bundle arguments);

    /**
     * Validate an answer for this question type.
     *
     * @param context The context.
     * @param answer The question's answer.
     * @param errorMessages Add any validation error messages to this list.
     * @return True means that validation passed.
     */
    public abstract boolean validate(Context context, String answer, List<String> errorMessages);

    /**
     * Bind the title and description of this question into the provided View.
     * @param view The target View object.
     * @param context The Context.
     * @param publication The survey used to fill the placeholder inside this question's text.
     */
    public void bindView(View view, Context context, Survey publication) {
        TextView title = (TextView) view.findViewById(IdResources.title);
        if (title != null) {
            title.setText(fillPlaceholder(getName(), context, publication));
        }
        TextView description = (TextView) view.findViewById(IdResources.description);
        if (description != null) {
            String comment = getComment();
            // The description is hidden when the comment is null or empty, so no blank line is
            // shown.
            if (TextUtils.isEmpty(comment)) {
                description.setVisibility(View.GONE);
            } else {
                description.setText(comment);
                description.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns the text unchanged unless all of these hold: a previous id is set, a publication is
     * given, the text contains the placeholder, and the referenced question exists. Every
     * occurrence is replaced. For example, "You chose [text]" with a value of "Red" gives "You
     * chose Red".
     */
    protected String fillPlaceholder(String text, Context context, Survey publication) {
        if (getPreviousSurveyObjectId() == null || publication == null) {
            return text;
        }
        if (text.indexOf(TEXT_PLACEHOLDER) == -1) {
            return text;
        }
        Question question = publication.getAnswer(getPreviousSurveyObjectId());
        if (question == null) {
            return text;
        }
        SurveyResponse response = publication.loadResponse(context);
        String answer = question.getDefaultValue(response.getAnswerFor(question));
        // A null value becomes the empty string, so the placeholder is removed rather than left
        // visible.
        if (answer == null) {
            answer = "";
        }
        return text.replace(TEXT_PLACEHOLDER, answer);
    }

    /**
     * Text used for the placeholder. The base version always gives "", so a question type has to
     * override this to show its answer.
     */
    protected String getDefaultValue(String answer) {
        return "";
    }

    public String formatAnswer(Answer answer) {
        return answer.toString();
    }

    public Answer parseAnswer(String answer) {
        return Answer.parse(answer);
    }

    public static enum QuestionType {
        OneChoice,
        MultiChoice,
        DropDown,
        FreeText,
        Comment,
        HPS,
        SingleMatrix,
        MultiMatrix,
        Unknown;

        /**
         * valueOf is case-sensitive and throws for null, so null, misspelled or new type names are
         * logged and mapped to Unknown.
         */
        static QuestionType parse(String value) {
            try {
                return QuestionType.valueOf(value);
            } catch (Exception e) {
                Logger.error("Unhandled question type: " + value);
                return Unknown;
            }
        }
    }

    public abstract QuestionType getType();

    public static class UnknownQuestionTypeException extends RuntimeException {
        public UnknownQuestionTypeException(String type) {
            super("Unknown question type: " + type);
        }
    }

    /**
     * Holds one stored answer. toString and parse must use the same three keys ("choices",
     * "matrix_choices", "freetext"), or saved answers will no longer load.
     */
    public static class Answer {
        private final List<String> choices = new ArrayList<String>();
        private final Map<String, List<String>> matrixChoices = new HashMap<String, List<String>>();
        private final Map<String, String> freeTexts = new HashMap<String, String>();

        /**
         * Null arguments give empty collections. The maps and list are copied entry by entry, but
         * the lists inside matrixValues are shared with the caller.
         */
        public Answer(Map<String, String> answers, List<String> values, Map<String, List<String>> matrixValues) {
            if (answers != null) {
                freeTexts.putAll(answers);
            }
            if (values != null) {
                choices.addAll(values);
            }
            if (matrixValues != null) {
                matrixChoices.putAll(matrixValues);
            }
        }

        /**
         * These getters return the live collections, so a caller that changes them changes this
         * answer.
         */
        public Map<String, String> getFreeTexts() {
            return freeTexts;
        }

        public List<String> getChoices() {
            return choices;
        }

        public Map<String, List<String>> getMatrixChoices() {
            return matrixChoices;
        }

        @Override
        public String toString() {
            try {
                JSONObject data = new JSONObject();
                data.put("choices", new JSONArray(choices));
                JSONObject o = new JSONObject();
                for (String column : matrixChoices.keySet()) {
                    o.put(column, new JSONArray(matrixChoices.get(column)));
                }
                data.put("matrix_choices", o);
                data.put("freetext", new JSONObject(freeTexts));
                return data.toString();
            } catch (JSONException e) {
                return "";
            }
        }

        public static Answer parse(String data) {
            // No stored value means an empty answer, never null.
            if (data == null) {
                return new Answer(null, null, null);
            }
            try {
                JSONObject root = new JSONObject(data);
                JSONObject freeTextObject = root.optJSONObject("freetext");
                Map<String, String> freeTextMap = new HashMap<String, String>();
                if (freeTextObject != null) {
                    JSONArray freeTextNames = freeTextObject.names();
                    if (freeTextNames != null) {
                        for (int i = 0; i < freeTextNames.length(); i++) {
                            String name = freeTextNames.getString(i);
                            freeTextMap.put(name, freeTextObject.getString(name));
                        }
                    }

                }
                List<String> values = null;
                JSONArray valueList = root.optJSONArray("choices");
                // A missing key leaves the part null here, and the constructor turns it into an
                // empty collection.
                if (valueList != null) {
                    values = new ArrayList<String>();
                    for (int i = 0; i < valueList.length(); i++) {
                        values.add(valueList.getString(i));
                    }
                }
                Map<String, List<String>> matrixValues = null;
                JSONObject matrixValuesObject = root.optJSONObject("matrix_choices");
                if (matrixValuesObject != null) {
                    matrixValues = new HashMap<String, List<String>>();
                    JSONArray names = matrixValuesObject.names();
                    if (names != null) {
                        for (int i = 0; i < names.length(); i++) {
                            String column = names.getString(i);
                            JSONArray answers = matrixValuesObject.getJSONArray(column);
                            List<String> answerValues = new ArrayList<String>();
                            matrixValues.put(column, answerValues);
                            for (int a = 0; a < answers.length(); a++) {
                                answerValues.add(answers.getString(a));
                            }
                        }
                    }
                }
                return new Answer(freeTextMap, values, matrixValues);
            } catch (JSONException e) {
                Logger.error("Failed parsing response value", e);
                return new Answer(null, null, null);
            }
        }

        public String getFreeText(String id) {
            return freeTexts.get(id);
        }
    }

}
