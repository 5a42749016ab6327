/*
 * Handles a confirmed single tap on an option that has a text field. The owning fragment checks
 * the option's box and then shows the keyboard for its field, and returning false reports the tap
 * as not consumed.
 */
package se.evrivik.lib.esmaker;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;

class OptionTapListener extends GestureDetector.SimpleOnGestureListener
{
    final MultiChoiceFragment owner;
    final CheckBox checkBox;
    final EditText editText;

    OptionTapListener(MultiChoiceFragment view, CheckBox checkBox1, EditText text)
    {
        owner = view;
        checkBox = checkBox1;
        editText = text;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e)
    {
        owner.checkOption(checkBox);
        owner.showKeyboard(editText);
        return false;
    }
}
