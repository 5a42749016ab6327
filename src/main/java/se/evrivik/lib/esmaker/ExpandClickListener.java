/*
 * On click, asks the owning survey fragment to navigate with true, the counterpart of the collapse
 * listener.
 */
package se.evrivik.lib.esmaker;

import android.view.View;

class ExpandClickListener implements View.OnClickListener {
    final SurveyFragment owner;
    ExpandClickListener(SurveyFragment owner){
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.navigateQuestion(true);
    }
}
