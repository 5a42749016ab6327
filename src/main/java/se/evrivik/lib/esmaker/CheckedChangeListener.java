/*
 * Makes an option's text field editable only while its checkbox is checked. It swaps the field's
 * key listener on and off, and when the box is unchecked it asks the owning fragment to hide the
 * keyboard.
 */
package se.evrivik.lib.esmaker;

import android.text.method.KeyListener;
import android.widget.CompoundButton;
import android.widget.EditText;

class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener
{
    final MultiChoiceFragment owner;
    final EditText editText;

    CheckedChangeListener(MultiChoiceFragment view, EditText text)
    {
        owner = view;
        editText = text;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        if (isChecked) {
            // The field's original key listener is kept in its tag
            editText.setKeyListener((KeyListener) editText.getTag());
        }
        else {
            // A null key listener keeps the field's text visible but stops the user from typing
            // into it.
            editText.setKeyListener(null);
            owner.hideKeyboard(editText);
        }
    }
}
