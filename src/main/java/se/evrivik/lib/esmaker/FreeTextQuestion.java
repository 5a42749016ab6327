/*
 * A free-text question that reuses the active alternatives loaded by MultiChoiceQuestion as its
 * text fields. It opens a FreeTextFragment and checks that each required field has text.
 */
package se.evrivik.lib.esmaker;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FreeTextQuestion extends MultiChoiceQuestion
{
    public FreeTextQuestion(JSONObject jsonObject) throws JSONException
    {
        super(jsonObject);
    }

    @Override public QuestionFragment createFragment(Bundle savedInstanceState)
    {
        return new FreeTextFragment();
    }

    @Override public QuestionType getType()
    {
        return QuestionType.FreeText;
    }

    /**
     * Returns false at the first required alternative whose text is null or empty, and adds one
     * message. That message is per-field when there are several fields and whole-question when
     * there is only one. Optional fields are never checked.
     */
    @Override public boolean validate(Context context, String rs_answer, List<String> rx_messages)
    {
        Answer answer = parseAnswer(rs_answer);
        Map<String, String> text = answer.getFreeTexts();

        for (QuestionSettings option : getAlternatives()) {
            if (!option.isRequired()) {
                continue;
            }

            if (TextUtils.isEmpty(text.get(option.getId()))) {
                if (getAlternatives().size() > 1) {
                    rx_messages.add(context.getString(R.string.esmaker_question_field_required_msg));
                }
                else {
                    rx_messages.add(context.getString(R.string.esmaker_question_required_msg));
                }
                return false;
            }
        }
        return true;
    }
}
