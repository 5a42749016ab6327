/*
 * Loads a survey through a shared DataProvider and steps through it one question fragment at a
 * time in a child container, then posts the answers as JSON. SequenceNavigator flattens pages and
 * stored answers into a list of page/question positions. navigateQuestion validates, applies the
 * answer, rebuilds that list and moves along it. refreshView runs only when both the view and a
 * loaded publication exist, whichever comes last. Submit results return through the task helper to
 * onActivityResult under submitRequestCode; reset confirmations arrive there under
 * resetRequestCode.
 */
package se.evrivik.lib.esmaker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.json.JSONException;

import se.evrivik.lib.common.RequestCodeRegistry;
import se.evrivik.lib.common.net.DataProvider;
import se.evrivik.lib.common.net.HttpRequestFactory;
import se.evrivik.lib.common.net.LoadListener;
import se.evrivik.lib.common.net.LoaderListener;
import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.messenger.PluginFragment;
import se.evrivik.lib.messenger.CompanyHeaderConnection;
import se.evrivik.lib.messenger.MfrApplication;
import se.evrivik.lib.messenger.TaskHelper;

public class SurveyFragment extends PluginFragment<EsMakerPlugin>
{
    /**
     * Request codes come from the registry under unique string keys, so onActivityResult can tell
     * reset and submit results apart from others it passes to super.
     */
    private static final int resetRequestCode = RequestCodeRegistry.getRequestCode("se.evrivik.lib.esmaker.SurveyFragment.ResetSurvey");
    private static final int submitRequestCode = RequestCodeRegistry.getRequestCode("se.evrivik.lib.esmaker.SurveyFragment.Submit");

    Survey publication;
    /**
     * Created in onCreate before the plugin check, so onSaveInstanceState can always save its
     * index.
     */
    SequenceNavigator sequence;

    private Uri loadUri;
    private Uri submitUri;
    private TaskHelper.TaskClientId loadTaskHandle;
    private LoaderListener<Survey> publicationCallback;
    private DataProvider<Survey> publicationProvider;

    private View rootView;
    private View prevButton;
    private View nextButton;
    private View submitButton;
    private ProgressBar progressBar;
    private ScrollView scrollView;
    /**
     * Cleared once a submit result arrives in onActivityResult.
     */
    boolean submitPending;
    private int pluginVersion;

    /**
     * Set when the view is recreated from saved state or after a reset. The next refreshView then
     * keeps the child question fragment already shown instead of replacing it, and it is consumed
     * by that one call.
     */
    private boolean skipRefresh;
    private int matrixMaxHeaderLength;
    /**
     * Set by setPublication even for a null survey, so refreshView can then show the opening
     * fragment's load-problem message.
     */
    private boolean publicationLoaded;

    /**
     * The intro and closing pages get page numbers at the int extremes and each holds a single
     * FragmentQuestion wrapping the opening or closing fragment.
     */
    private static SurveyPage createStartPage()
    {
        SurveyPage startPage = new SurveyPage(Integer.MIN_VALUE);
        startPage.getQuestions().add(new FragmentQuestion(new OpeningFragment()));
        return startPage;
    }

    private static SurveyPage createEndPage()
    {
        SurveyPage endPage = new SurveyPage(Integer.MAX_VALUE);
        endPage.getQuestions().add(new FragmentQuestion(new ClosingFragment()));
        return endPage;
    }

    private void cancelLoad()
    {
        getNavigator().unregister(loadTaskHandle);
    }

    private View.OnClickListener createNextListener()
    {
        return new ExpandClickListener(this);
    }

    private View.OnClickListener createPrevListener()
    {
        return new CollapseClickListener(this);
    }
    private View.OnClickListener createSubmitListener()
    {
        return new NextPageClickListener(this);
    }

    /**
     * Created once, so the same listener instance is added to the provider and later removed in
     * onDestroy.
     */
    private LoaderListener<Survey> getPublicationCallback()
    {
        if (publicationCallback == null)
        {
            publicationCallback = new SurveyLoadCallback(this);
        }
        return publicationCallback;
    }

    /**
     * Resets the stored response, marks it started again and saves it at once.
     */
    private void clearResponse()
    {
        SurveyResponse response = publication.loadResponse(getActivity());
        response.reset();
        response.setStarted(true);
        response.save(getActivity());
    }

    private void scrollToTop()
    {
        if (scrollView != null)
        {
            scrollView.scrollTo(0, 0);
        }
    }

    /**
     * With no survey only the opening fragment is shown. Otherwise the current question builds its
     * own fragment from the page number, question id and matrix header limit.
     */
    final void showCurrentQuestion()
    {
        if (publication == null)
        {
            showQuestionPage(new OpeningFragment(), new Bundle());
            return;
        }

        SurveyPage page = sequence.getCurrentPage();
        Question question = sequence.getCurrentQuestion();
        Bundle args = new Bundle();
        args.putInt("se.evrivik.lib.esmaker.QuestionFragment.PageNumber", page.getPageNumber());
        args.putString("se.evrivik.lib.esmaker.QuestionFragment.QuestionId", question.getId());
        args.putInt("se.evrivik.lib.esmaker.QuestionFragment.MatrixMaxHeaderLength", matrixMaxHeaderLength);
        QuestionFragment fragment = question.createFragment(args);
        showQuestionPage(fragment, args);
    }

    private void showResetDialog()
    {
        ResetDialog dialog = new ResetDialog();
        dialog.setTargetFragment(this, resetRequestCode);
        dialog.show(getActivity().getSupportFragmentManager(), "ResetSurveyDialog");
    }

    private void showUnsupportedDialog()
    {
        new UnsupportedDialog().show(getActivity().getSupportFragmentManager(), "UnsupportedSurveyDialog");
    }

    final void updateNavButtons()
    {
        prevButton.setEnabled(sequence.hasPrevious());
        nextButton.setEnabled(sequence.hasNext());
    }

    final void updateProgress()
    {
        progressBar.setProgress(sequence.getProgressPercent());
    }

    /**
     * Returns early until both the view exists and a publication result has arrived. onCreateView
     * and setPublication both call it, so whichever happens second does the work.
     */
    private void refreshView()
    {
        if (!publicationLoaded || rootView == null)
        {
            return;
        }

        if (publication != null)
        {
            // Connect click events.
            submitButton.setOnClickListener(createSubmitListener());
            submitButton.setEnabled(!publication.isSubmitted(getActivity()));
            // Rebuilding here picks up page switches from answers saved earlier.
            sequence.buildSequence(publication);
        }

        updateNavButtons();
        updateProgress();

        if (skipRefresh)
        {
            skipRefresh = false;
        }
        else
        {
            showCurrentQuestion();
        }
    }

    /**
     * Going forward, the current child fragment's default answer must validate; otherwise errors
     * are shown in a dialog and nothing moves. The answer is then applied and the sequence rebuilt
     * before moving, because a one-choice answer can change which pages follow.
     */
    void navigateQuestion(boolean fwd)
    {
        QuestionFragment question = (QuestionFragment) getChildFragmentManager().findFragmentById(IdResources.question_container);

        if (fwd)
        {
            ArrayList<String> errors = new ArrayList<String>();

            if (!question.getQuestion().validate(getActivity(), question.getDefaultAnswer(), errors))
            {
                showErrors(errors);
                return;
            }
        }

        // Applied in both directions, so an answer entered before pressing back is kept.
        question.applyDefaultAnswer();
        sequence.buildSequence(publication);

        if (fwd)
        {
            sequence.moveNext();
        }
        else
        {
            sequence.movePrevious();
        }

        updateNavButtons();
        updateProgress();

        if (fwd)
        {
            showCurrentQuestion();
        }
        else
        {
            // Going back pops the child back stack, which restores the earlier question fragment
            // instead of creating a new one.
            getChildFragmentManager().popBackStack();
        }

        scrollToTop();
    }

    /**
     * On restore, a survey already held by the shared provider is reused if its publication id
     * matches this fragment's argument. Otherwise any running load is cancelled and a new
     * CacheOrServer load is started. The callback is attached and the provider is kept so
     * onDestroy can detach it.
     */
    private void loadPublication(boolean restoredState)
    {
        MfrApplication app = (MfrApplication) getActivity().getApplication();
        CompanyHeaderConnection settings = app.getWebSettings();
        DataProvider<Survey> provider = DataProvider.getOrCreate(getActivity(), Survey.class, Survey.getParser(), settings);

        if (restoredState)
        {
            // Check if we already have the requested publication loaded.
            List<Survey> data = provider.getData();

            if (!data.isEmpty())
            {
                // Have we got the one we want?
                Survey publication = data.get(0);
                String publicationId = getArguments().getString("se.evrivik.lib.esmaker.SurveyFragment.PublicationId");

                if (publicationId.equals(publication.getPublicationId()))
                {
                    // Yes.
                    setPublication(publication);
                    return;
                }
            }
        }

        // Load the survey.
        provider.cancel();
        provider.load(loadUri, LoadListener.CacheOrServer);
        provider.addListener(getPublicationCallback());
        publicationProvider = provider;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        getNavigator().detachFragment(this, loadTaskHandle);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        getNavigator().register(this, loadTaskHandle);
    }

    @Override
    public void onDestroy()
    {
        // Removes the callback so the shared provider no longer refers to this fragment.
        if (publicationProvider != null)
        {
            publicationProvider.removeListener(publicationCallback);
            publicationProvider = null;
        }
        super.onDestroy();
    }

    /**
     * Back steps to the previous question when there is one and consumes the press. At the first
     * position it cancels the load and returns false, so the host handles back.
     */
    @Override
    public boolean onBackPressed()
    {

        if (sequence.hasPrevious())
        {
            navigateQuestion(false);
            return true;
        }
        else
        {
            cancelLoad();
        }
        return false;
    }

    protected void finish()
    {
        popBackStackIfNeeded();
        cancelLoad();
    }

    /**
     * A non-null json marks the stored response submitted, saves it, confirms with a toast and
     * finishes. Null shows only a failure toast; submitResponse passes null when the JSON body
     * cannot be built.
     */
    private void setId(String json)
    {
        Context context = getActivity();

        if (json != null)
        {
            SurveyResponse response = publication.loadResponse(context);
            response.setSubmitted(true);
            response.save(context);
            Toast.makeText(context, R.string.esmaker_survey_submitted_msg, Toast.LENGTH_LONG).show();
            finish();
        }
        else
        {
            Logger.error("Error submitting survey response");
            Toast.makeText(context, R.string.esmaker_survey_submit_failure_msg, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(Bundle saved)
    {
        super.onCreate(saved);
        String publicationId = getArguments().getString("se.evrivik.lib.esmaker.SurveyFragment.PublicationId");
        // Restored from the id written in onSaveInstanceState, so a recreated fragment keeps the
        // same task client id.
        loadTaskHandle = getNavigator().restoreClientId(saved);
        sequence = new SequenceNavigator(getActivity(), saved);
        EsMakerPlugin plugin = getPlugin();

        // Without the plugin the fragment finishes before building any URL or starting a load.
        if (plugin == null)
        {
            finish();
            return;
        }

        // Both URLs come from string-resource formats filled with the plugin's base URL and keys;
        // only the load URL carries the publication id.
        loadUri = Uri.parse(getString(R.string.esmaker_survey_load_url_fmt, plugin.getBaseUrl(), plugin.getApiKey(),
                plugin.getPortalKey(), publicationId));
        submitUri = Uri.parse(getString(R.string.esmaker_survey_submit_url_fmt, plugin.getBaseUrl(), plugin.getApiKey(), plugin.getPortalKey()));
        pluginVersion = plugin.getMaxHorizontalAlternatives();
        matrixMaxHeaderLength = plugin.getMaxHeaderLength();
        // A non-null bundle means recreation, which allows an already loaded survey to be reused.
        loadPublication(saved != null);
    }

    @Override
    public void onSaveInstanceState(Bundle saved)
    {
        super.onSaveInstanceState(saved);
        getNavigator().saveClientId(saved, loadTaskHandle);
        sequence.saveState(saved);
    }

    /**
     * Builds the submission only from questions currently in the sequence, so questions on pages
     * skipped by page switches are not sent. Returns true once the task has started, and the
     * outcome arrives later through onActivityResult.
     */
    boolean submitResponse(SurveyResponse response)
    {
        MfrApplication app = (MfrApplication) getActivity().getApplication();

        try
        {
            String json = response.buildSubmission(sequence.getQuestions(), publication.getId());
            SubmitTask login = new SubmitTask(app, getNavigator(), loadTaskHandle, submitUri, json);
            login.execute();
            return true;
        }
        catch (JSONException e)
        {
            Logger.error("Error building survey response body", e);
            setId(null);
        }
        return false;
    }

    @Override
    public void onActivityResult(int rc, int rs, Intent data)
    {

        if (rc == resetRequestCode)
        {
            if (rs == Activity.RESULT_OK)
            {
                // The question on screen stays; skipRefresh stops refreshView from replacing it
                // while buttons, progress and sequence update from the cleared answers.
                clearResponse();
                skipRefresh = true;
                refreshView();
            }
        }
        else if (rc == submitRequestCode)
        {
            if (rs == Activity.RESULT_OK)
            {
                // This key must match the one SubmitTask.onPostExecute puts into the intent.
                String json = data.getStringExtra("SendTaskExtraLoginResultJson");
                SurveyFragment.this.setId(json);
                this.submitPending = false;
            }
        }
        else
        {
            super.onActivityResult(rc, rs, data);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved)
    {
        // When restoring, the child fragment manager brings back the shown question itself, so the
        // first refresh must not replace it.
        skipRefresh = saved != null;
        int viewId = R.layout.esmaker_survey_fragment;
        rootView = inflater.inflate(viewId, container, false);
        scrollView = (ScrollView) rootView.findViewById(IdResources.question_scrollview);
        prevButton = rootView.findViewById(IdResources.prev_button);
        nextButton = rootView.findViewById(IdResources.next_button);
        prevButton.setOnClickListener(createPrevListener());
        nextButton.setOnClickListener(createNextListener());
        submitButton = rootView.findViewById(IdResources.submit_button);
        progressBar = (ProgressBar) rootView.findViewById(IdResources.progress);
        refreshView();
        return rootView;
    }

    /**
     * A survey beyond the plugin's matrix limit shows the unsupported dialog and finishes without
     * being stored. A null survey is still marked as loaded, so the opening fragment can report
     * the problem.
     */
    void setPublication(Survey publication)
    {
        if (publication != null && !publication.isWithinMatrixLimit(pluginVersion))
        {
            showUnsupportedDialog();
            finish();
            return;
        }

        this.publication = publication;

        if (publication != null)
        {
            publication.setIntroPage(createStartPage());
            publication.setClosingPage(createEndPage());
        }

        // Update the screen.
        publicationLoaded = true;
        refreshView();

        if (publication == null)
        {
            return;
        }

        // True only when the survey is not limited to one answer per computer and has already been
        // submitted; the user is then offered a reset.
        if (!(publication.isOnlyOneAnswerPerComputer() || !publication.isSubmitted(getActivity())))
        {
            showResetDialog();
        }

        // With no saved draft, the survey starts from a freshly reset response.
        if (!publication.isDraftSaved(getActivity()))
        {
            clearResponse();
        }
    }

    /**
     * Passes the publication id on to each question fragment. The opening fragment replaces the
     * container without a back-stack entry, so popping from the first question returns to it and
     * it cannot itself be popped.
     */
    private void showQuestionPage(QuestionFragment fragment, Bundle args)
    {
        args.putString("se.evrivik.lib.esmaker.QuestionFragment.PublicationId",
                getArguments().getString("se.evrivik.lib.esmaker.SurveyFragment.PublicationId"));
        fragment.setArguments(args);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(IdResources.question_container, fragment);

        if (!(fragment instanceof OpeningFragment))
        {
            transaction.addToBackStack((String) null);
        }

        transaction.commit();
    }

    void showErrors(ArrayList<String> errors)
    {
        Bundle args = new Bundle();
        args.putStringArrayList("se.evrivik.lib.esmaker.ErrorDialogFragment.Messages", errors);
        ErrorDialog errorDialog = new ErrorDialog();
        errorDialog.setArguments(args);
        errorDialog.show(getActivity().getSupportFragmentManager(), "ErrorDialog");
    }

    void addChoiceAnswers(SurveyResponse response)
    {
        for (Question question : sequence.getQuestions())
        {
            Question.QuestionType type = question.getType();

            switch (type)
            {
                case OneChoice:
                case MultiChoice:

                    addChoiceAnswer(response, (MultiChoiceQuestion) question);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Each free-text alternative that is not a comment and was not chosen gets an empty free text,
     * and the reformatted answer replaces the stored one. Example: with alternative A free text
     * and only B chosen, choices are [B] and texts gain {A: ""}.
     */
    private void addChoiceAnswer(SurveyResponse response, MultiChoiceQuestion question)
    {
        Question.Answer answer = question.parseAnswer(response.getAnswerFor(question));
        List<String> choices = answer.getChoices();
        Map<String, String> texts = answer.getFreeTexts();

        for (QuestionSettings alternative : question.getAlternatives())
        {
            if (alternative.isFreeText() && !alternative.isComment() && !choices.contains(alternative.getId()))
            {
                texts.put(alternative.getId(), "");
            }
        }
        response.putAnswer(question, question.formatAnswer(answer));
    }

    /**
     * Wraps a ready-made fragment as a question with an empty id. It always validates and reports
     * type Unknown, so addChoiceAnswers skips it.
     */
    private static class FragmentQuestion extends Question
    {
        private final QuestionFragment fragment;

        public FragmentQuestion(QuestionFragment fragment)
        {
            this.fragment = fragment;
            setId("");
        }

        @Override
        public QuestionFragment createFragment(Bundle args)
        {
            return fragment;
        }

        @Override
        public boolean validate(Context context, String answer, List<String> errors)
        {
            return true;
        }

        @Override
        public QuestionType getType()
        {
            return QuestionType.Unknown;
        }
    }

    /**
     * Keeps an ordered list of page/question positions and an index into it. The index survives
     * recreation through the saved bundle, while the list is rebuilt by buildSequence, which must
     * run before any getter is used.
     */
    static class SequenceNavigator
    {
        private Survey publication;
        private final Context context;
        private int index;
        private final ArrayList<PagePosition> entries = new ArrayList<PagePosition>();

        public SequenceNavigator(Context context, Bundle saved)
        {
            this.context = context;

            if (saved != null)
            {
                index = saved.getInt("se.evrivik.lib.esmaker.SurveyFragment.SequenceIndex", 0);
            }
        }

        public void saveState(Bundle saved)
        {
            saved.putInt("se.evrivik.lib.esmaker.SurveyFragment.SequenceIndex", index);
        }

        public SurveyPage getCurrentPage()
        {
            return publication.getPage(entries.get(index).pageNumber);
        }

        /**
         * Example: index 3 of 7 entries gives 300 / 6 = 50 percent, and the last entry gives 100.
         */
        public int getProgressPercent()
        {
            double v = (index * 100) / (entries.size() - 1d);
            return (int) Math.round(v);
        }

        public Question getCurrentQuestion()
        {
            SurveyPage page = getCurrentPage();

            if (page == null)
            {
                return null;
            }

            return page.getQuestion(entries.get(index).questionIndex);
        }

        public boolean hasNext()
        {
            return index < entries.size() - 1;
        }

        public boolean hasPrevious()
        {
            return index > 0;
        }

        /**
         * Throws at the end instead of clamping, so callers check hasNext first.
         */
        public Question moveNext()
        {

            if (!hasNext())
            {
                throw new NoSuchElementException();
            }
            ++index;
            return getCurrentQuestion();
        }

        public Question movePrevious()
        {

            if (!hasPrevious())
            {
                throw new NoSuchElementException();
            }
            --index;
            return getCurrentQuestion();
        }

        /**
         * Walks pages by position and adds one entry per question. For a one-choice question, the
         * first chosen alternative's go-to id picks the page visited after the current one, and
         * its then-to id picks the page after that. An id with no matching page maps to the
         * closing page, and a later switch on the same page overrides an earlier one.
         */
        public void buildSequence(Survey publication)
        {
            this.publication = publication;
            entries.clear();
            PagePosition position;
            Question question;
            SurveyPage goToPage = null;
            SurveyPage thenPage = null;
            SurveyResponse response = publication.loadResponse(context);

            // Follow the page switches chosen in one-choice answers.
            int pn = 0;

            // pn is a position in getPages(), since each jump assigns an indexOf result to it.
            while (pn <= publication.getLastPageIndex())
            {
                SurveyPage page = publication.getPage(pn);

                for (int qn = 0; qn <= page.getLastIndex(); qn++)
                {
                    position = new PagePosition(pn, qn);
                    entries.add(position);
                    question = page.getQuestion(qn);

                    if (question instanceof OneChoiceQuestion)
                    {
                        QuestionSettings alternative = null;
                        MultiChoiceQuestion choiceQuestion = (OneChoiceQuestion) question;
                        Question.Answer answer = question.parseAnswer(response.getAnswerFor(question));

                        if (!answer.getChoices().isEmpty())
                        {
                            alternative = choiceQuestion.findAlternative(answer.getChoices().get(0));
                        }

                        if (alternative != null)
                        {
                            String goTo = alternative.getPageSwitchGoTo();

                            if (!TextUtils.isEmpty(goTo))
                            {
                                goToPage = publication.getPageById(Integer.parseInt(goTo));

                                if (goToPage == null)
                                {
                                    goToPage = publication.getClosingPage();
                                }
                                String then = alternative.getPageSwitchThenTo();

                                if (!TextUtils.isEmpty(then))
                                {
                                    thenPage = publication.getPageById(Integer.parseInt(then));

                                    if (thenPage == null)
                                    {
                                        thenPage = publication.getClosingPage();
                                    }
                                }
                            }
                        }
                    }
                }

                // The go-to jump is taken first. thenPage stays set and is used after the go-to
                // page, unless a switch there replaces it. Example: a switch at position 1 to
                // positions 4 then 2 visits 1, 4, 2, 3 and onwards.
                if (goToPage != null)
                {
                    pn = publication.getPages().indexOf(goToPage);
                    goToPage = null;
                    continue;
                }

                if (thenPage != null)
                {
                    pn = publication.getPages().indexOf(thenPage);
                    thenPage = null;
                    continue;
                }

                pn++;
            }
        }

        /**
         * Resolves each entry to its question, in sequence order.
         */
        public List<Question> getQuestions()
        {
            ArrayList<Question> questions = new ArrayList<Question>();

            for (PagePosition position : entries)
            {
                questions.add(publication.getPage(position.pageNumber).getQuestion(position.questionIndex));
            }
            return questions;
        }

        private static class PagePosition
        {
            private final int pageNumber;
            private final int questionIndex;

            public PagePosition(int pageNumber, int questionIndex)
            {
                this.pageNumber = pageNumber;
                this.questionIndex = questionIndex;
            }

            @Override
            public boolean equals(Object o)
            {
                if (!(o instanceof PagePosition))
                {
                    return false;
                }
                PagePosition other = (PagePosition) o;
                return pageNumber == other.pageNumber && questionIndex == other.questionIndex;
            }

            @Override
            public int hashCode()
            {
                // Packs the low 16 bits of each index into one int; page 2, question 3 gives
                // 0x00020003.
                return ((pageNumber & 0xffff) << 16) | (questionIndex & 0xffff);
            }

            @Override
            public String toString()
            {
                return pageNumber + ":" + questionIndex;
            }
        }
    }

    public static class UnsupportedDialog extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle bundle)
        {
            return new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.esmaker_survey_unsupported_dialog_msg).setPositiveButton(
                            R.string.ok_button_label, null).setCancelable(true).create();
        }
    }

    /**
     * The positive button goes through ResetDialogListener, and the negative button only closes
     * the dialog.
     */
    public static class ResetDialog extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            return new AlertDialog.Builder(getActivity()).setTitle(R.string.esmaker_survey_reset_dialog_title)
                    .setMessage(R.string.esmaker_survey_reset_dialog_msg).setPositiveButton(
                            R.string.esmaker_survey_reset_dialog_answer_button_label,
                            new ResetDialogListener(this)).setNegativeButton(
                            R.string.esmaker_survey_reset_dialog_look_button_label, null).setCancelable(true).create();
        }
    }

    public static class ErrorDialog extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // The messages are joined with a blank line between each pair.
            String message = TextUtils.join("\n\n", getArguments().getStringArrayList(
                    "se.evrivik.lib.esmaker.ErrorDialogFragment.Messages"));

            return new AlertDialog.Builder(getActivity()).setMessage(message).setPositiveButton(
                    R.string.ok_button_label, null).setCancelable(true).create();
        }
    }

    /**
     * Posts the JSON body off the main thread with a busy dialog shown meanwhile, then hands the
     * response string to the task helper under submitRequestCode.
     */
    private static class SubmitTask extends AsyncTask<Void, Void, String>
    {
        private final MfrApplication application;
        private final TaskHelper.TaskClientId taskClientId;
        private final TaskHelper taskHelper;
        private final Uri uri;
        private final String body;

        public SubmitTask(MfrApplication application, TaskHelper taskHelper, TaskHelper.TaskClientId clientId, Uri uri, String json)
        {
            this.application = application;
            this.taskHelper = taskHelper;
            this.taskClientId = clientId;
            this.uri = uri;
            this.body = json;
        }

        @Override
        protected String doInBackground(Void... voids)
        {
            CompanyHeaderConnection settings = application.getWebSettings();
            HttpRequestFactory factory = new HttpRequestFactory(settings);
            return factory.readResponse(factory.createPostJson(uri, body));
        }

        @Override
        protected void onPreExecute()
        {
            taskHelper.showBusyDialogById(R.string.esmaker_survey_submit_activity_msg, taskClientId, null);
        }

        @Override
        protected void onPostExecute(String json)
        {
            try
            {
                Intent data = new Intent();
                data.putExtra("SendTaskExtraLoginResultJson", json);
                taskHelper.deliverResult(taskClientId, submitRequestCode, Activity.RESULT_OK, data);
            }
            finally
            {
                // Inside finally, so the busy dialog is hidden even if delivering the result
                // throws.
                taskHelper.hideBusyDialog(taskClientId, null);
            }
        }
    }
}
