/*
 * Shows a comment-type question, which has no answer input. onCreate fetches the question only
 * when a publication is set. onCreateView then inflates the comment layout and lets the question
 * fill in its title and description.
 */
package se.evrivik.lib.esmaker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class CommentFragment extends se.evrivik.lib.esmaker.QuestionFragment
{
    private CommentQuestion question;

    public CommentFragment()
    {

    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState)
    {
        // The question stays null when onCreate had no publication, and the fragment then has no
        // view.
        if (question == null) {
            return null;
        }

        View content = layoutInflater.inflate(R.layout.esmaker_question_comment, viewGroup, false);
        question.bindView(content, getContext(), publication);
        return content;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (publication != null) {
            question = (CommentQuestion) getQuestion();
        }
    }
}
