/*
 * Base fragment for one survey question. onCreate finds the survey named in the fragment's
 * arguments among the surveys from the application's data provider. The question is then resolved
 * lazily from the page number and question id, and cached. On every pause, unless the survey is
 * already submitted, a non-null default answer from getDefaultAnswer is written into the stored
 * response, which is marked started and saved. Subclasses supply that default and can read the
 * current answer through getAnswerJson.
 */
package se.evrivik.lib.esmaker;

import android.os.Bundle;
import android.view.View;

import se.evrivik.lib.common.net.DataProvider;
import se.evrivik.lib.messenger.CompanyHeaderConnection;
import se.evrivik.lib.messenger.MfrApplication;

/**
 * Question as a screen fragment.
 */
public class QuestionFragment extends androidx.fragment.app.Fragment {
    /**
     * Argument keys: onCreate reads PublicationId, and getQuestion reads PageNumber and
     * QuestionId, so callers must put all three into the fragment's arguments.
     */
    public static final String PublicationId = "se.evrivik.lib.esmaker.QuestionFragment.PublicationId";
    public static final String PageNumber = "se.evrivik.lib.esmaker.QuestionFragment.PageNumber";
    public static final String QuestionId = "se.evrivik.lib.esmaker.QuestionFragment.QuestionId";
    /**
     * Null when the id argument is missing or no stored survey matches; methods below guard
     * against this directly or through getQuestion.
     */
    protected Survey publication;
    private Question question;

    /**
     * Moves the focus to the dummy view of the layout, if there is one.
     */
    protected void requestDummyFocus() {
        final View root = getView();
        if (root != null) {
            final View dummy = root.findViewById(IdResources.focus_dummy);
            if (dummy != null) {
                dummy.requestFocus();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here means a default answer is stored whenever the user leaves the screen.
        applyDefaultAnswer();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        publication = findPublication(args.getString(QuestionFragment.PublicationId));
    }

    /**
     * Resolved on first call rather than in onCreate, then cached; stays null while publication is
     * null.
     */
    protected Question getQuestion() {
        if (question == null && publication != null) {
            final Bundle args = getArguments();
            final int pageNumber = args.getInt(QuestionFragment.PageNumber);
            final String questionId = args.getString(QuestionFragment.QuestionId);
            question = publication.getPageById(pageNumber).findQuestion(questionId);
        }
        return question;
    }

    protected String getAnswerJson() {
        if (getQuestion() != null) {
            // Reads this question's answer from the survey's response for the hosting activity.
            return publication.loadResponse(getActivity()).getAnswerFor(getQuestion());
        }
        return null;
    }

    /**
     * The answer stored for this question while the survey is not yet submitted;
     * null means that nothing is stored.
     */
    protected String getDefaultAnswer() {
        return null;
    }

    public void applyDefaultAnswer() {
        if (publication == null) {
            return;
        }
        // Once the survey is submitted, the stored response is left unchanged.
        if (!publication.isSubmitted(getActivity())) {
            String defaultAnswer = getDefaultAnswer();
            if (defaultAnswer != null) {
                SurveyResponse response = publication.loadResponse(getActivity());
                response.putAnswer(getQuestion(), defaultAnswer);
                response.setStarted(true);
                response.save(getActivity());
            }
        }
    }

    /**
     * Finds the stored publication with the given id, or null if there is none.
     */
    private Survey findPublication(String id) {
        if (id == null) {
            return null;
        }
        // The cast requires the hosting application to be an MfrApplication.
        CompanyHeaderConnection settings = ((MfrApplication) getActivity().getApplication()).getWebSettings();
        DataProvider<Survey> publicationProvider = DataProvider.getOrCreate(getActivity(), Survey.class, Survey.getParser(), settings);
        // Linear search: if several surveys share the id, the first one in the provider's list is
        // returned.
        for (Survey p : publicationProvider.getData()) {
            if (id.equals(p.getPublicationId())) {
                return p;
            }
        }
        return null;
    }
}
