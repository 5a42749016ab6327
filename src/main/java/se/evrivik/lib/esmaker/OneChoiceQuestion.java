/*
 * A choice question that uses OneChoiceFragment, reports its type as OneChoice, and requires
 * exactly one choice when it is mandatory.
 */
package se.evrivik.lib.esmaker;

import android.content.Context;
import android.os.Bundle;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OneChoiceQuestion extends MultiChoiceQuestion
{
    public OneChoiceQuestion(JSONObject json) throws JSONException
    {
        super(json);
    }


    @Override
    public QuestionFragment createFragment(Bundle args)
    {
        return new OneChoiceFragment();
    }


    /**
     * Returns the name of the first chosen alternative, or null when nothing is chosen.
     */
    @Override
    protected String getDefaultValue(String answerJson)
    {
        Answer answer = parseAnswer(answerJson);
        if (answer.getChoices().isEmpty())
        {
            return null;
        }
        else
        {
            return findAlternative(answer.getChoices().get(0)).getName();
        }
    }


    @Override
    public QuestionType getType()
    {
        return QuestionType.OneChoice;
    }


    @Override
    public boolean validate(final Context context, final String answerJson, final List<String> errors)
    {
        if (isRequired())
        {
            Answer answer = parseAnswer(answerJson);
            // Zero choices and two or more choices both fail with the same required message.
            if (answer.getChoices().size() != 1)
            {
                errors.add(context.getString(R.string.esmaker_question_required_msg));
                return false;
            }
        }
        return true;
    }
}
