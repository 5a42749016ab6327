/*
 * Passes the first loaded survey, or null when the result list is empty, to the owning fragment's
 * setPublication.
 */
package se.evrivik.lib.esmaker;

import java.util.List;

import se.evrivik.lib.common.net.ResultCallback;

class SurveyLoadCallback extends ResultCallback<Survey> {
    final SurveyFragment owner;
    SurveyLoadCallback(SurveyFragment fragment){
        owner = fragment;
    }

    @Override
    public void onLoaded(List<Survey> results) {
        Survey survey;
        // Any results after the first are ignored.
        if(!results.isEmpty()) {
            survey = results.get(0);
        } else {
            survey = null;
        }
        owner.setPublication(survey);
    }
}
