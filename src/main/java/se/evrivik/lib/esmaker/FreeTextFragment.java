/*
 * Builds one text field for each alternative of a free-text question, prefills each from the
 * stored answer, and collects their contents back into an answer string. onCreate fetches the
 * question, and onCreateView builds the fields and records each in the fields map under its
 * alternative id. getDefaultAnswer reads that map to format the answer. onPause hides the soft
 * keyboard for fields still attached to a window.
 */
package se.evrivik.lib.esmaker;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class FreeTextFragment extends se.evrivik.lib.esmaker.QuestionFragment
{
    private    FreeTextQuestion                question;
    /**
     * Filled in onCreateView and read by getDefaultAnswer, so an answer formatted before the view
     * exists has no field entries.
     */
    protected  final HashMap<String, EditText> fields = new HashMap<>();

    @Override
    public void onPause()
    {
        super.onPause();

        for (EditText field : fields.values()) {
            // A field with no window token is not attached to a window, so there is no keyboard to
            // hide for it.
            if ((field != null) && (field.getWindowToken() != null)) {
                InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(field.getWindowToken(), 0);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState)
    {
        if (question == null) {
            return null;
        }

        String answermsg = getAnswerJson();
        Question.Answer answer = question.parseAnswer(answermsg);
        View content = layoutInflater.inflate(R.layout.esmaker_question_freetext, viewGroup, false);
        ViewGroup fields_container = content.findViewById(IdResources.container);
        // Decided once before the loop, so every field of the question gets the same single-line
        // or multi-line style.
        boolean isMultiple = question.getAlternatives().size() > 1;
        for (QuestionSettings setting : question.getAlternatives()) {
            View field = layoutInflater.inflate(R.layout.esmaker_question_freetext_field, fields_container, false);
            fields_container.addView(field);
            String label = setting.getName();
            TextView tv = field.findViewById(IdResources.label);

            if (setting.isRequired()) {
                // Required fields get their name passed through a format string before the empty
                // check below decides whether the label is shown.
                label = getString(R.string.esmaker_question_freetext_field_required_label_fmt, label);
            }

            if (!TextUtils.isEmpty(label)) {
                tv.setText(label);
                tv.setVisibility(View.VISIBLE);
            }
            else {
                tv.setVisibility(View.GONE);
            }

            EditText et = field.findViewById(IdResources.freetext);

            // Several fields get single-line inputs, a lone field gets a multi-line box
            if (isMultiple) {
                et.setLines(1);
                et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            }
            else {
                et.setLines(6);
                et.setGravity(Gravity.TOP);
                et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            }

            // Prefills the field with the text that the parsed stored answer holds under this
            // alternative's id.
            et.setText(answer.getFreeText(setting.getId()));
            // Once the survey is submitted, the field keeps its text but no longer accepts typing.
            if (publication.isSubmitted(getContext())) {
                et.setKeyListener(null);
            }
            // If two alternatives share an id, the later field replaces the earlier one in the
            // map.
            fields.put(setting.getId(), et);
        }
        question.bindView(content, getContext(), publication);
        return content;
    }

    @Override
    protected String getDefaultAnswer()
    {
        // After submission this returns an empty string instead of reading the fields.
        if( !publication.isSubmitted(getContext())) {
            Map<String, String> values = new HashMap<>();

            for (Map.Entry<String, EditText> field : fields.entrySet()) {
                values.put(field.getKey(), field.getValue().getText().toString());
            }

            // Only the free-text part is filled; the other two parts of the answer are passed as
            // null.
            return question.formatAnswer(new Question.Answer(values, null, null));
        }

        return "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (publication != null) {
            question = (FreeTextQuestion) getQuestion();
        }
    }
}
