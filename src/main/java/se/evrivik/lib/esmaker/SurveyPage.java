/*
 * Holds one survey page: its number and its active questions, sorted by ascending sort order. The
 * JSON constructor reads PageNumber, which defaults to 0, and builds questions through Question's
 * factory. The int constructor makes an empty page, and callers fill it through the live list that
 * getQuestions returns.
 */
package se.evrivik.lib.esmaker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.json.JsonDataFactory;

public class SurveyPage
{
    private static final Comparator<Question> questionOrder;
    private static JsonDataFactory<SurveyPage> parser;

    static
    {
        questionOrder = createOrder(true);
    }

    private final List<Question> questions = new ArrayList<Question>();
    private int pageNumber;
    private boolean invalid;

    public SurveyPage(int pageNumber)
    {
        setPageNumber(pageNumber);
    }

    /**
     * Inactive questions are dropped. A question of unknown type only marks the page invalid, and
     * parsing continues with the next one.
     */
    private void loadQuestions(JSONObject json) throws JSONException
    {
        JSONArray questions = json.optJSONArray("Questions");

        if (questions != null)
        {
            for (int index = 0; index < questions.length(); index++)
            {
                try
                {
                    Question q = (Question) Question.getFactory().parseItem(questions.getJSONObject(index));

                    if (q.isActive())
                    {
                        this.questions.add(q);
                    }
                }
                catch (Question.UnknownQuestionTypeException ex)
                {
                    invalid = true;
                }
            }
        }
    }

    public void setPageNumber(int pageNumber)
    {
        this.pageNumber = pageNumber;
    }

    /**
     * This is -1 for an empty page, so loops up to it run zero times.
     */
    public int getLastIndex()
    {
        return questions.size() - 1;
    }

    public int getPageNumber()
    {
        return pageNumber;
    }

    public List<Question> getQuestions()
    {
        return questions;
    }

    /**
     * Created on first use and shared afterwards.
     */
    public static JsonDataFactory<SurveyPage> getParser()
    {
        if (parser == null)
        {
            parser = new PageParser();
        }
        return parser;
    }

    public SurveyPage(JSONObject json) throws JSONException
    {
        setPageNumber(json.optInt("PageNumber", 0));
        loadQuestions(json);
        // Sorting after loading orders the questions by SortOrder, whatever their order in the
        // JSON.
        Collections.sort(questions, questionOrder);
    }

    private static Comparator<Question> createOrder(boolean ascending)
    {
        return new QuestionComparator(ascending);
    }

    public boolean hasInvalidQuestions()
    {
        return invalid;
    }

    /**
     * Linear search by id that returns null when no question matches.
     */
    public Question findQuestion(String id)
    {
        for (Question question : questions)
        {
            if (question.getId().equals(id))
            {
                return question;
            }
        }
        return null;
    }

    /**
     * An out-of-range index gives null instead of throwing.
     */
    public Question getQuestion(int index)
    {
        if (index < 0 || index >= questions.size())
        {
            return null;
        }

        return questions.get(index);
    }
}
