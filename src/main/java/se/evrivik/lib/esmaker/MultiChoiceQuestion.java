/*
 * A multi-choice question built from the "Alternatives" array in its JSON, keeping only the active
 * alternatives in their original order. Subclasses reuse this list for their own layouts. validate
 * compares the number of parsed choices with the minimum and maximum inherited from Question, and
 * on failure adds a plural-aware message.
 */
package se.evrivik.lib.esmaker;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class MultiChoiceQuestion extends Question
{
    private final List<QuestionSettings> alternatives = new ArrayList<>();

    public MultiChoiceQuestion(JSONObject jsonObject)
            throws JSONException
    {
        super(jsonObject);
        // A missing array gives a question with no alternatives. An element that is not an object
        // makes getJSONObject throw JSONException, which aborts construction.
        JSONArray jsonArray = jsonObject.optJSONArray("Alternatives");

        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject alternative = jsonArray.getJSONObject(i);
                QuestionSettings option = new QuestionSettings(alternative);

                // Inactive alternatives are dropped here, so findAlternative and the fragments
                // never see them.
                if (option.isActive()) {
                    alternatives.add(option);
                }
            }
        }
    }

    @Override
    public QuestionFragment createFragment(Bundle savedInstanceState)
    {
        return new se.evrivik.lib.esmaker.MultiChoiceFragment();
    }

    /**
     * A linear search by id that returns the first match, or null when no alternative has that id.
     */
    public QuestionSettings findAlternative(String questionId)
    {
        for (QuestionSettings setting : getAlternatives()) {
            if (setting.getId().equals(questionId)) {
                return setting;
            }
        }
        return null;
    }

    @Override public QuestionType getType()
    {
        return QuestionType.MultiChoice;
    }

    public List<QuestionSettings> getAlternatives()
    {
        return alternatives;
    }

    @Override public boolean validate(Context context, String rs_answer, List<String> rx_messages)
    {
        // A question that is not required passes even when its choice count is outside the range.
        if (!isRequired()) {
            return true;
        }

        int minimum = getMinimum();
        int maximum = getMaximum();
        Answer answer = parseAnswer(rs_answer);
        List<String> choices = answer.getChoices();

        // A maximum of zero or less means there is no upper limit
        if (
                (choices.size() >= minimum)
                && ((maximum <= 0) || (choices.size() <= maximum))
        ) {
            return true;
        }

        // For example, minimum 2 and maximum 2 with one choice fails and uses the exact-count
        // message, with 2 as both the quantity and the argument. Minimum 1 and maximum 3 with no
        // choices uses the interval message, whose plural form is picked by the maximum.
        if (maximum == minimum) {
            rx_messages.add(context.getResources().getQuantityString(StringResources.esmaker_question_required_nr_fmt, maximum, maximum));
        }
        else {
            String msg = context.getResources().getQuantityString(
                    StringResources.esmaker_question_required_interval_fmt,
                    maximum,
                    minimum,
                    maximum
            );
            rx_messages.add(msg);
        }
        return false;
    }
}
