/*
 * Models a matrix question parsed from JSON. Its active alternatives are split into columns and
 * rows, MatrixFragment draws them, and validate checks each row of a parsed answer against the
 * question's minimum and maximum.
 */
package se.evrivik.lib.esmaker;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A question where the user selects options in each row of a matrix.
 */
public class MultiMatrixQuestion extends Question
{
    /**
     * Horizontal alternatives in JSON order; getOptions(true) returns this list itself, not a
     * copy.
     */
    private final List<QuestionSettings> columns = new ArrayList<QuestionSettings>();
    private final List<QuestionSettings> rows    = new ArrayList<QuestionSettings>();


    public MultiMatrixQuestion(JSONObject json) throws JSONException
    {
        super(json);
        // A missing Alternatives array leaves both lists empty. Inactive alternatives are dropped,
        // and each active one goes into exactly one list.
        JSONArray alternativesJson = json.optJSONArray("Alternatives");
        if (alternativesJson != null)
        {
            for (int i = 0; i < alternativesJson.length(); i++)
            {
                JSONObject altJson = alternativesJson.getJSONObject(i);
                QuestionSettings settings = new QuestionSettings(altJson);
                if (settings.isActive())
                {
                    if (settings.isHorizontalAlternative())
                    {
                        columns.add(settings);
                    }
                    else
                    {
                        rows.add(settings);
                    }
                }
            }
        }
    }


    @Override
    public QuestionFragment createFragment(Bundle args)
    {
        return new MatrixFragment();
    }


    public List<QuestionSettings> getOptions(boolean horizontal)
    {
        return horizontal ? columns : rows;
    }


    @Override
    public QuestionType getType()
    {
        return QuestionType.MultiMatrix;
    }


    /**
     * Optional questions always pass. Otherwise each non-comment row needs between the minimum and
     * maximum number of choices, where a maximum of zero or less means no upper bound, and a row
     * absent from the answer fails. Example: with minimum 1 and maximum 2, a row with three
     * choices fails and adds the interval message. Checking stops at the first failing row, so at
     * most one error is added.
     */
    @Override
    public boolean validate(final Context context, final String answerJson, final List<String> errors)
    {
        if (!isRequired())
        {
            return true;
        }
        int minChoices = getMinimum();
        int maxChoices = getMaximum();
        Answer answer = parseAnswer(answerJson);
        Map<String, List<String>> matrix = answer.getMatrixChoices();
        for (QuestionSettings row : getOptions(false))
        {
            if (row.isComment())
            {
                continue;
            }
            List<String> rowChoices = matrix.get(row.getId());
            if (rowChoices == null || rowChoices.size() < minChoices || (maxChoices > 0 && rowChoices
                    .size() > maxChoices))
            {
                // Equal bounds produce the exact-count message instead of the interval one.
                if (maxChoices == minChoices)
                {
                    String errorMsg = context.getResources().getQuantityString(
                            R.plurals.esmaker_question_required_nr_fmt, maxChoices,
                            maxChoices);
                    errors.add(errorMsg);
                }
                else
                {
                    String e = context.getResources().getQuantityString(
                            R.plurals.esmaker_question_required_interval_fmt, maxChoices,
                            minChoices, maxChoices);
                    errors.add(e);
                }
                return false;
            }
        }
        return true;
    }
}
