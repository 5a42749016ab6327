/*
 * Forwards a tap on a matrix cell to the owning fragment's toggleOption for the button it was
 * created with, so the fragment decides how the state changes.
 */
package se.evrivik.lib.esmaker;

import android.view.View;
import android.widget.CompoundButton;

class MatrixOptionClickListener implements View.OnClickListener
{
    final MatrixFragment fragment;
    final CompoundButton checkBox;

    MatrixOptionClickListener(MatrixFragment fragment, CompoundButton checkBox)
    {
        this.fragment = fragment;
        this.checkBox = checkBox;
    }


    @Override
    public void onClick(View v)
    {
        fragment.toggleOption(checkBox);
    }
}
