/*
 * Shows the survey's opening screen. It fills the title, description and info text from the
 * inherited publication when one is set; otherwise it clears the description and shows the
 * load-problem message.
 */
package se.evrivik.lib.esmaker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class OpeningFragment extends QuestionFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.esmaker_survey_opening, container, false);
        TextView title = (TextView) root.findViewById(IdResources.title);
        TextView desc = (TextView) root.findViewById(IdResources.description);
        TextView info = (TextView) root.findViewById(IdResources.info);

        if (publication != null)
        {
            title.setText(publication.getName());
            desc.setText(publication.getDescription());
            info.setText(R.string.esmaker_survey_opening_msg);
        }
        else
        {
            // The title keeps whatever text the layout gives it; only the description is cleared.
            desc.setText(null);
            info.setText(R.string.esmaker_survey_load_problem_msg);
        }

        return root;
    }
}
