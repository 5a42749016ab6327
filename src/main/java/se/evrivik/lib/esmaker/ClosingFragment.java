/*
 * Shows the survey's closing screen, picking one of two messages depending on whether the
 * fragment's publication reports that this device has already submitted it.
 */
package se.evrivik.lib.esmaker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ClosingFragment extends QuestionFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.esmaker_survey_closing,container,false);
        TextView info = (TextView) view.findViewById(IdResources.info);
        // The submitted check uses the hosting activity as context, so it needs the fragment to be
        // attached when the view is built.
        if(publication.isSubmitted(getActivity())){
            info.setText(R.string.esmaker_survey_closing_submitted_msg);
        } else {
            info.setText(R.string.esmaker_survey_closing_msg);
        }
        return view;
    }
}
