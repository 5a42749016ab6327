/*
 * Shows a matrix question as a grid of check buttons, with one row per row alternative and one
 * column per column alternative, and turns the checked cells back into an answer string. onCreate
 * resolves the MultiMatrixQuestion. onCreateView builds the grid from the parsed saved answer and
 * registers every button and comment field in two maps keyed by alternative id. getDefaultAnswer
 * reads those same maps to rebuild the answer. When column names are too long, a numbered legend
 * is drawn above the grid and the header cells show only the numbers; once the publication is
 * submitted, no click listeners are attached and the comment field takes no key input.
 */
package se.evrivik.lib.esmaker;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.evrivik.lib.esmaker.Question.Answer;

public class MatrixFragment extends QuestionFragment
{
    /**
     * Maps a row id to a map from column id to the button in that cell; onCreateView fills it and
     * getDefaultAnswer reads it. As a fragment field it outlives the views, so a rebuilt view
     * replaces the buttons stored under the same ids.
     */
    protected final HashMap<String, Map<String, CompoundButton>> rowCheckBoxes = new HashMap<String, Map<String, CompoundButton>>();
    /**
     * Comment fields keyed by row alternative id; only rows that are both free text and comment
     * get an entry.
     */
    protected final HashMap<String, EditText>                    textFields    = new HashMap<String, EditText>();

    private MultiMatrixQuestion question;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without a publication the question stays null and onCreateView returns no view.
        if (publication != null)
        {
            question = (MultiMatrixQuestion) getQuestion();
        }
    }


    /**
     * Builds the answer from the current widget state rather than from stored JSON. For each row
     * with registered buttons it lists the ids of the checked columns in column order, and it adds
     * the text of each comment field. Example: row r1 with columns c1 and c3 checked gives r1
     * mapped to [c1, c3], and a row with nothing checked still maps to an empty list.
     */
    @Override
    protected String getDefaultAnswer()
    {
        // A detached fragment yields an empty string instead of reading its widgets.
        if (isDetached())
        {
            return "";
        }
        Map<String, String> freeTextValues = new HashMap<String, String>();
        Map<String, List<String>> matrix = new HashMap<String, List<String>>();
        for (QuestionSettings qs : question.getOptions(false))
        {
            // Comment rows never get a button map, so they are skipped here and only contribute
            // free text below.
            Map<String, CompoundButton> rowCheckBoxes = this.rowCheckBoxes.get(qs.getId());
            if (rowCheckBoxes != null)
            {
                ArrayList<String> rowChoices = new ArrayList<String>();
                matrix.put(qs.getId(), rowChoices);
                for (QuestionSettings hs : question.getOptions(true))
                {
                    CompoundButton checkBox = rowCheckBoxes.get(hs.getId());
                    if (checkBox != null && checkBox.isChecked())
                    {
                        rowChoices.add(hs.getId());
                    }
                }
            }
            EditText et = textFields.get(qs.getId());
            if (et != null)
            {
                freeTextValues.put(qs.getId(), et.getText().toString());
            }
        }
        // A matrix has no plain choice list, hence the null middle argument; formatting is left to
        // the question.
        Answer answer = new Answer(freeTextValues, null, matrix);
        return question.formatAnswer(answer);
    }


    /**
     * Layout for each grid cell, inflated once per row and column in onCreateView.
     */
    protected int getOptionLayout()
    {
        return R.layout.esmaker_question_matrix_multi_option;
    }


    /**
     * Hides the soft keyboard only if the field is attached to a window; a field with no window
     * token is left alone.
     */
    protected void hideKeyboard(EditText editText)
    {
        if (editText != null && editText.getWindowToken() != null)
        {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }


    /**
     * Breakout questions always use long headers; otherwise they apply when any column name
     * exceeds the length passed in the fragment arguments. Without that argument the limit is
     * Integer.MAX_VALUE, so no name counts as long. Example: with a limit of 10, a column named
     * Somewhat agree (14 characters) makes the result true.
     */
    private boolean hasLongHeaders()
    {
        if (question.isBreakout())
        {
            return true;
        }
        int maxHeaderLength = getArguments().getInt("se.evrivik.lib.esmaker.QuestionFragment.MatrixMaxHeaderLength",
                Integer.MAX_VALUE);
        for (QuestionSettings s : question.getOptions(true))
        {
            if (s.getName().length() > maxHeaderLength)
            {
                return true;
            }
        }
        return false;
    }


    /**
     * Closes the keyboard for every registered comment field when the fragment leaves the
     * foreground.
     */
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
     * MatrixOptionClickListener calls this when a cell is tapped; a subclass can override it to
     * change how a tap alters the button.
     */
    protected void toggleOption(CompoundButton option)
    {
        option.toggle();
    }


    /**
     * Used when restoring a saved answer; it sets the button checked rather than toggling, so
     * applying it twice keeps it checked.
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
        View rootView = inflater.inflate(R.layout.esmaker_question_matrix, container, false);

        List<QuestionSettings> horizontalAlternatives = question.getOptions(true);

        ViewGroup containerLayout = (ViewGroup) rootView.findViewById(R.id.container);

        // Legend entries are added before the header row so they sit above the grid. Column i gets
        // legend text formatted from its 1-based number and its name, and the header cell below
        // shows the same number.
        boolean longHeaders = hasLongHeaders();
        if (longHeaders)
        {
            int i = 1;
            for (QuestionSettings qs : horizontalAlternatives)
            {
                View legend = inflater.inflate(R.layout.esmaker_question_matrix_legend_item,
                        containerLayout, false);
                containerLayout.addView(legend);
                TextView header = (TextView) legend.findViewById(R.id.label);
                String q = getString(R.string.esmaker_question_matrix_legend_fmt,
                        Integer.toString(i),
                        qs.getName());
                header.setText(q);
                i++;
            }
        }

        // The header row reuses the row layout so its cells line up with the data rows; its
        // divider is hidden.
        View headerRow = inflater.inflate(R.layout.esmaker_question_matrix_row, containerLayout,
                false);
        containerLayout.addView(headerRow);
        headerRow.findViewById(R.id.divider).setVisibility(View.GONE);
        ViewGroup headerOptionsContainer =
                (ViewGroup) headerRow.findViewById(R.id.options_container);
        int i = 1;
        for (QuestionSettings qs : horizontalAlternatives)
        {
            View option = inflater.inflate(R.layout.esmaker_question_matrix_option_header,
                    headerOptionsContainer, false);
            headerOptionsContainer.addView(option);
            TextView label = (TextView) option.findViewById(R.id.label);
            if (longHeaders)
            {
                label.setText(Integer.toString(i++));
            }
            else
            {
                label.setText(qs.getName());
            }
        }
        for (QuestionSettings qs : question.getOptions(false))
        {
            // A free-text comment row fills the comment area of the root layout instead of a grid
            // row and is registered only in textFields.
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
            View qRow = inflater.inflate(R.layout.esmaker_question_matrix_row, containerLayout,
                    false);
            containerLayout.addView(qRow);
            TextView label = (TextView) qRow.findViewById(R.id.label);
            label.setText(qs.getName());
            ViewGroup optionsContainer =
                    (ViewGroup) qRow.findViewById(R.id.options_container);
            // An existing button map for this row id is reused, so entries from a previous view
            // are overwritten cell by cell.
            Map<String, CompoundButton> checkBoxes = rowCheckBoxes.get(qs.getId());
            if (checkBoxes == null)
            {
                checkBoxes = new HashMap<String, CompoundButton>();
                rowCheckBoxes.put(qs.getId(), checkBoxes);
            }
            for (QuestionSettings hs : horizontalAlternatives)
            {
                View option = inflater.inflate(getOptionLayout(), optionsContainer, false);
                optionsContainer.addView(option);
                CompoundButton checkBox = (CompoundButton) option.findViewById(R.id.checkbox);
                // Submitted publications get no click listener, which leaves the cells read-only.
                if (!publication.isSubmitted(getActivity()))
                {
                    option.setOnClickListener(createClickListener(checkBox));
                }
                checkBoxes.put(hs.getId(), checkBox);
                // A row missing from the saved answer leaves every cell in that row unchecked.
                List<String> rowChoices = answer.getMatrixChoices().get(qs.getId());
                if (rowChoices != null && rowChoices.contains(hs.getId()))
                {
                    checkOption(checkBox);
                }
                // Gives each cell an accessibility description built from its row and column
                // names.
                checkBox.setContentDescription(
                        getString(R.string.content_desc_esmaker_matrix_option_fmt,
                                qs.getName(),
                                hs.getName()));

            }
        }
        question.bindView(rootView, getActivity(), publication);
        return rootView;
    }


    /**
     * Factory for the per-cell click handler that a subclass can override; the default forwards
     * taps to toggleOption.
     */
    protected View.OnClickListener createClickListener(CompoundButton checkBox)
    {
        return new MatrixOptionClickListener(this, checkBox);
    }

}
