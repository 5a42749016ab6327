/*
 * Handles the button that finishes a survey page. It validates the shown question, then every
 * question in the rebuilt sequence, then saves and submits the response. The owner's submitPending
 * flag is shared state that blocks repeat clicks while this runs. It is cleared on each failure
 * path so the user can try again.
 */
package se.evrivik.lib.esmaker;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

class NextPageClickListener implements View.OnClickListener {
    final SurveyFragment owner;
    NextPageClickListener(SurveyFragment surveyFragment) {
        owner = surveyFragment;
    }

    @Override
    public void onClick(View btn) {
        FragmentActivity context;
        // A second click while a submit is running returns at once; the flag stays set after a
        // successful submit, so later clicks are ignored too.
        if(owner.submitPending){
            return;
        } else {
            owner.submitPending = true;
            QuestionFragment qFragment = (QuestionFragment) owner.getChildFragmentManager().findFragmentById(
                    IdResources.question_container);
            ArrayList<String> errors = new ArrayList<String>();
            Question question = qFragment.getQuestion();
            context = owner.getActivity();
            // The visible question is checked against the fragment's default answer before that
            // answer is applied; on failure nothing is applied and the user sees the errors.
            if(!question.validate(context,qFragment.getDefaultAnswer(),errors)) {
                owner.showErrors(errors);
                owner.submitPending = false;
                return;
            } else {
                qFragment.applyDefaultAnswer();
            }

            // Make sure all questions up to the current question, are valid too.
            owner.sequence.buildSequence(owner.publication);
            // Each question is checked against the saved response. The first failure rewinds the
            // sequence to its start and steps forward until that question is current, so the user
            // lands on the first invalid answer.
            for(Question q :owner.sequence.getQuestions()) {
                if(!q.validate(context,owner.publication.loadResponse(context).getAnswerFor(q),errors)) {
                    while(owner.sequence.hasPrevious()) owner.sequence.movePrevious();
                    while(q != owner.sequence.getCurrentQuestion()){
                        owner.sequence.moveNext();
                    }
                    owner.updateNavButtons();
                    owner.updateProgress();
                    owner.showCurrentQuestion();
                    owner.showErrors(errors);
                    owner.submitPending = false;
                    return;
                }
            }

            SurveyResponse response = owner.publication.loadResponse(owner.getActivity());
            owner.addChoiceAnswers(response);
            response.save(owner.getActivity());
            // The pending flag is cleared only when submitResponse returns false, so a failed
            // submit can be retried.
            if(!owner.submitResponse(response)) {
                owner.submitPending = false;
            }
        }
    }
}
