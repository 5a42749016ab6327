/*
 * On click, asks the owning survey fragment to navigate with false, the counterpart of the expand
 * listener.
 */
package se.evrivik.lib.esmaker;

import android.view.View;

class CollapseClickListener implements View.OnClickListener {
    final SurveyFragment owner;
    CollapseClickListener(SurveyFragment owner){
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.navigateQuestion(false);
    }
}
