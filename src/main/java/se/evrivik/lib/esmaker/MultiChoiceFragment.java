/*
 * Shows a choice question as a list of check buttons, one per alternative, with optional inline
 * text fields, and rebuilds an answer string from their state. onCreateView parses the saved
 * answer and fills the checkBoxes and textFields maps keyed by alternative id, and
 * getDefaultAnswer reads the same maps back. A free-text alternative gets an inline field wired to
 * gesture, touch and checked-change listeners that receive this fragment; a free-text comment
 * alternative fills the shared comment area instead. Subclasses override toggleOption and
 * checkOption to change the selection rules.
 */
package se.evrivik.lib.esmaker;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import se.evrivik.lib.esmaker.Question.Answer;

public class MultiChoiceFragment extends QuestionFragment
{
    /**
     * Maps an alternative id to its button; every non-comment alternative has one.
     */
    protected final HashMap<String, CompoundButton> checkBoxes    = new HashMap<String, CompoundButton>();
    /**
     * Maps an alternative id to its text field, for inline free-text alternatives and the comment
     * alternative alike.
     */
    protected final HashMap<String, EditText>       textFields    = new HashMap<String, EditText>();
    private MultiChoiceQuestion question;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without a publication the question stays null and onCreateView returns no view.
        if (publication != null)
        {
            question = (MultiChoiceQuestion) getQuestion();
        }
    }


    /**
     * Collects checked ids in alternative order and the text of every registered field; a detached
     * fragment gives an empty string. Example: with a and c checked and field a holding x, the
     * choices are [a, c] and the free text maps a to x. The matrix argument is null because this
     * question has no matrix.
     */
    @Override
    protected String getDefaultAnswer()
    {
        if (isDetached())
        {
            return "";
        }
        ArrayList<String> choices = new ArrayList<String>();
        Map<String, String> freeTextValues = new HashMap<String, String>();
        for (QuestionSettings qs : question.getAlternatives())
        {
            CompoundButton checkBox = checkBoxes.get(qs.getId());
            if (checkBox != null && checkBox.isChecked())
            {
                choices.add(qs.getId());
            }
            EditText et = textFields.get(qs.getId());
            if (et != null)
            {
                freeTextValues.put(qs.getId(), et.getText().toString());
            }
        }
        Answer answer = new Answer(freeTextValues, choices, null);
        return question.formatAnswer(answer);
    }


    protected int getOptionLayout()
    {
        return R.layout.esmaker_question_multichoice_option;
    }


    /**
     * Besides hiding the keyboard, this calls applyDefaultAnswer, but only when the field has a
     * window token, so onPause triggers it once per attached field.
     */
    protected void hideKeyboard(EditText editText)
    {
        if (editText != null && editText.getWindowToken() != null)
        {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            applyDefaultAnswer();
        }
    }


    /**
     * Needs a window token. Focus is requested before showSoftInput because the input method
     * attaches to the focused view, and SHOW_FORCED keeps the keyboard up until it is hidden
     * explicitly.
     */
    protected void showKeyboard(EditText editText)
    {
        if (editText != null)
        {
            IBinder token = editText.getWindowToken();
            if (token != null)
            {
                Context context = editText.getContext();
                editText.requestFocus();
                InputMethodManager imm =
                        (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
            }
        }
    }


    @Override
    public void onPause()
    {
        super.onPause();
        for (EditText editText : textFields.values())
        {
            hideKeyboard(editText);
        }
    }


    /**
     * A plain toggle, so a second tap unchecks; OneChoiceFragment overrides this.
     */
    protected void toggleOption(CompoundButton option)
    {
        option.toggle();
    }


    /**
     * Used when restoring saved choices from the parsed answer.
     */
    protected void checkOption(CompoundButton option)
    {
        option.setChecked(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (question == null)
        {
            return null;
        }
        Answer answer = question.parseAnswer(getAnswerJson());
        View rootView = inflater.inflate(R.layout.esmaker_question_multichoice, container, false);

        ViewGroup optionsContainer = (ViewGroup) rootView.findViewById(R.id.container);

        for (QuestionSettings qs : question.getAlternatives())
        {
            // The comment alternative goes into the root layout's comment area and is stored only
            // in textFields, so it never counts as a choice.
            if (qs.isFreeText() && qs.isComment())
            {
                TextView label = (TextView) rootView.findViewById(R.id.comment_label);
                label.setText(qs.getName());
                EditText editText = (EditText) rootView.findViewById(R.id.comment_field);
                editText.setText(answer.getFreeText(qs.getId()));
                if (publication.isSubmitted(getActivity()))
                {
                    editText.setKeyListener(null);
                }
                rootView.findViewById(R.id.comment).setVisibility(View.VISIBLE);
                textFields.put(qs.getId(), editText);
                continue;
            }
            View option = inflater.inflate(getOptionLayout(), optionsContainer, false);
            optionsContainer.addView(option);
            CheckBox checkBox = (CheckBox) option.findViewById(R.id.checkbox);
            TextView label = (TextView) option.findViewById(R.id.label);
            label.setText(qs.getName());
            // A free-text alternative keeps its button and also gets an inline field filled from
            // the saved answer.
            if (qs.isFreeText())
            {
                EditText editText = (EditText) option.findViewById(R.id.freetext);
                editText.setText(answer.getFreeText(qs.getId()));
                editText.setVisibility(View.VISIBLE);
                // The original key listener is kept in the view tag before it may be cleared
                // below, so it stays reachable from the view.
                editText.setTag(editText.getKeyListener());
                if (publication.isSubmitted(getActivity()))
                {
                    editText.setKeyListener(null);
                }
                else
                {
                    // Listeners are wired only for unsubmitted publications; a submitted one keeps
                    // the field read-only.
                    GestureDetector gestureDetector =
                            new GestureDetector(getActivity(), new OptionTapListener(this,
                                    checkBox, editText));
                    editText.setOnTouchListener(new TouchListener(this, gestureDetector));
                    checkBox.setOnCheckedChangeListener(new CheckedChangeListener(this, editText));
                }
                textFields.put(qs.getId(), editText);
            }
            if (!publication.isSubmitted(getActivity()))
            {
                option.setOnClickListener(createClickListener(checkBox));
            }
            // The button is registered before checkOption runs, so a subclass that walks
            // checkBoxes sees it.
            checkBoxes.put(qs.getId(), checkBox);
            if (answer.getChoices().contains(qs.getId()))
            {
                checkOption(checkBox);
            }
        }
        question.bindView(rootView, getActivity(), publication);
        return rootView;
    }


    /**
     * Factory for the handler attached to each option row, which a subclass can override.
     */
    protected View.OnClickListener createClickListener(CheckBox checkBox)
    {
        return new ClickListener(this, checkBox);
    }

}
