/*
 * Narrows the multi-choice screen to a single selection by overriding its selection hooks and its
 * option layout.
 */
package se.evrivik.lib.esmaker;

import android.widget.CompoundButton;

/**
 * A choice question where exactly one option can be checked at a time.
 */
public class OneChoiceFragment extends MultiChoiceFragment
{
    /**
     * A tap always checks, so tapping the selected option leaves it selected.
     */
    @Override
    protected void toggleOption(CompoundButton option)
    {
        checkOption(option);
    }


    @Override
    protected void checkOption(CompoundButton checkBox)
    {
        // Buttons are compared by identity, and every other registered button is unchecked.
        for (CompoundButton option : checkBoxes.values())
        {
            if (option == checkBox)
            {
                option.setChecked(true);
            }
            else
            {
                option.setChecked(false);
            }
        }
    }


    @Override
    protected int getOptionLayout()
    {
        return R.layout.esmaker_question_onechoice_option;
    }
}
