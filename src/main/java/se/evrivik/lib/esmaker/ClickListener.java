/*
 * Passes a click on an option's view to the owning fragment, which toggles the checkbox that was
 * captured when this listener was built.
 */
package se.evrivik.lib.esmaker;

import android.view.View;
import android.widget.CheckBox;

class ClickListener implements View.OnClickListener
{
    final MultiChoiceFragment owner;
    final CheckBox checkBox;

    ClickListener(MultiChoiceFragment view, CheckBox checkBox1)
    {
        owner = view;
        checkBox = checkBox1;
    }

    @Override
    public void onClick(View v)
    {
        owner.toggleOption(checkBox);
    }
}
