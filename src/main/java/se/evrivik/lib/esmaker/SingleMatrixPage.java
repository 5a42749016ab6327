/*
 * Validates a single-choice matrix question by checking that, when the question is required, every
 * non-comment option row in the parsed answer has at least one choice.
 */
package se.evrivik.lib.esmaker;

import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SingleMatrixPage extends MultiMatrixQuestion {

    public SingleMatrixPage(JSONObject config) throws JSONException {
        super(config);
    }

    @Override
    public QuestionFragment createFragment(Bundle args) {
        return new SingleMatrixChecker();
    }

    @Override
    public QuestionType getType() {
        return QuestionType.SingleMatrix;
    }

    @Override
    public boolean validate(Context ctx, String value, List<String> msg) {
        // A question that is not required is always valid, whatever the value holds.
        boolean result = true;
        if (isRequired()) {
            Answer singleMatrixAnswer = parseAnswer(value);
            Map<String, List<String>> matrixAnswer = singleMatrixAnswer.getMatrixChoices();
            for (QuestionSettings option : getOptions(false)) {
                // Comment rows hold free text rather than matrix choices, so they are not checked.
                if (!option.isComment()) {
                    List<String> ans = matrixAnswer.get(option.getId());
                    if (ans == null || ans.size() == 0) {
                        msg.add(ctx.getString(R.string.esmaker_question_required_msg));
                        result = false;
                        // Stops at the first empty row, so msg gets one message however many rows
                        // are missing. For example, rows A=["1"] and B absent add one message and
                        // return false.
                        break;
                    }
                }
            }
        }
        return result;
    }
}
