/*
 * Lays out an HPS question as a row of options between a left and a right flag text, with an
 * optional extra alternative and an optional comment field. Selection goes through the checkBoxes
 * and textFields maps and the createClickListener and checkOption helpers inherited from
 * OneChoiceFragment. onCreate must set the question first, or no view is built.
 */
package se.evrivik.lib.esmaker;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

public class HpsFragment extends OneChoiceFragment
{
    private HpsQuestion question;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (question == null) {
            return null;
        }

        String answermsg = getAnswerJson();
        Question.Answer answer = question.parseAnswer(answermsg);
        View content = inflater.inflate(R.layout.esmaker_question_hps, container, false);

        // A flag that is null or empty is left with whatever text the layout already gives that
        // view.
        if( !TextUtils.isEmpty(question.getLeftFlag())) {
            TextView leftFlag = content.findViewById(IdResources.left_flag);
            leftFlag.setText(question.getLeftFlag());
        }

        if( !TextUtils.isEmpty(question.getRightFlag())) {
            TextView rightFlag = content.findViewById(IdResources.right_flag);
            rightFlag.setText(question.getRightFlag());
        }

        ViewGroup container1 = content.findViewById(IdResources.container);
        for (QuestionSettings option : question.getAlternatives()) {
            // An alternative that is both free text and a comment fills the single comment area in
            // the layout instead of becoming an option. If several alternatives qualify, the last
            // one's label and text are shown, though each is stored in textFields.
            if( option.isFreeText() && option.isComment()) {
                TextView commentLabel = content.findViewById(IdResources.comment_label);
                commentLabel.setText(option.getName());
                EditText commentField = content.findViewById(IdResources.comment_field);
                commentField.setText(answer.getFreeText(option.getId()));
                content.findViewById(IdResources.comment).setVisibility(View.VISIBLE);
                textFields.put(option.getId(), commentField);
                continue;
            }

            View optionView;
            // The extra alternative uses the one fixed slot in the layout, so each such
            // alternative reuses that same view.
            if( option.isHpsExtraAlternative()) {
                optionView = content.findViewById(IdResources.extra);
                optionView.setVisibility(View.VISIBLE);
            }
            else
            {
                optionView = inflater.inflate(R.layout.esmaker_question_hps_option, container1, false);
                container1.addView(optionView);
            }

            CheckBox box = optionView.findViewById(IdResources.checkbox);

            // Ordinary options get a label only when the scale is shown; the extra alternative
            // always gets one.
            if( option.isHpsExtraAlternative() || question.isShowScale()) {
                TextView label_tv = optionView.findViewById(IdResources.label);
                label_tv.setText(option.getName());
            }

            // Submitted surveys get no click listener, so their options can no longer be toggled.
            if (!publication.isSubmitted(getContext())) {
                optionView.setOnClickListener(createClickListener(box));
            }

            checkBoxes.put(option.getId(), box);
            // Restores the check for each alternative whose id is among the stored choices.
            if (answer.getChoices().contains(option.getId())) {
                checkOption(box);
            }
        }
        question.bindView(content, getContext(), publication);
        return content;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (publication != null) {
            question = (HpsQuestion) getQuestion();
        }
    }
}
