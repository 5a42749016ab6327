/*
 * Tests the survey model and navigation without the UI. It covers the page switches chosen by
 * one-choice answers, the required-answer checks per question type with their exact messages, and
 * the matrix column limit. Surveys are assembled from single-quoted JSON with the SurveyTest
 * helpers under publication pub-9. sequence() saves an answer for pub-9 before it builds the
 * navigator, and the navigator takes its page switches from that saved answer.
 */
package se.evrivik.lib.esmaker;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static se.evrivik.lib.esmaker.SurveyTest.alt;
import static se.evrivik.lib.esmaker.SurveyTest.json;
import static se.evrivik.lib.esmaker.SurveyTest.question;

/** The rules a survey rests on: the page switches, the required answers, what the app can't show. */
@RunWith(RobolectricTestRunner.class)
public class SurveyRulesTest {

    /**
     * The Robolectric application context, used for saved responses and for validation messages.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Parses one question through the Question factory from single-quoted JSON.
     */
    private static Question parse(String singleQuoted) throws Exception {
        return Question.getFactory().parseItem(new JSONObject(json(singleQuoted)));
    }

    /**
     * Wraps the pages into survey JSON under publication pub-9, the same id that sequence() saves
     * answers for.
     */
    private static Survey survey(String... pages) throws Exception {
        return new Survey(new JSONObject(json("{'Publication':{'Id':1,'Publicid':'pub-9'},'Survey':{'PublicId':'s'},"
                + "'Pages':[" + String.join(",", pages) + "]}")));
    }

    private static String page(int number, String... questions) {
        return "{'PageNumber':" + number + ",'Questions':[" + String.join(",", questions) + "]}";
    }

    /**
     * Saves the answer as question 11's value, or null for no answer, then builds the navigator's
     * sequence and returns its question ids in order.
     */
    private List<String> sequence(Survey survey, String answer) {
        final SurveyResponse response = SurveyResponse.forSurvey(context, "pub-9");
        response.putValue("11", answer);
        response.save(context);
        final SurveyFragment.SequenceNavigator navigator = new SurveyFragment.SequenceNavigator(context, null);
        navigator.buildSequence(survey);
        final List<String> ids = new ArrayList<>();
        for (Question q : navigator.getQuestions()) {
            ids.add(q.getId());
        }
        return ids;
    }

    @Test
    public void theOneChoiceAnswersPickThePages() throws Exception {
        final Survey survey = survey(
                page(1, question(11, "OneChoice", "Where to?", "", "",
                        alt(101, "Third", "'PageSwitchGoTo':'3','PageSwitchThenTo':''"),
                        alt(102, "Second then fourth", "'PageSwitchGoTo':'2','PageSwitchThenTo':'4'"),
                        alt(103, "Gone", "'PageSwitchGoTo':'9'"))),
                page(2, question(21, "FreeText", "Two", "", "")), page(3, question(31, "FreeText", "Three", "", "")),
                page(4, question(41, "FreeText", "Four", "", "")));
        // The closing page holds question 99, which ends every sequence below, whichever pages are
        // skipped.
        final SurveyPage closing = new SurveyPage(Integer.MAX_VALUE);
        closing.getQuestions().add(parse(question(99, "Comment", "End", "", "")));
        survey.setClosingPage(closing);

        // With no answer, every page follows in order.
        assertEquals(List.of("11", "21", "31", "41", "99"), sequence(survey, null));
        // 101 jumps to page 3, and its empty ThenTo lets the pages carry on from there: 11, 31,
        // 41, 99.
        assertEquals(List.of("11", "31", "41", "99"), sequence(survey, "{'choices':['101']}".replace('\'', '"')));
        // 102 visits page 2 and then continues at page 4, so page 3 is skipped.
        assertEquals(List.of("11", "21", "41", "99"), sequence(survey, "{'choices':['102']}".replace('\'', '"')));
        // A page that is not in the survey ends it.
        assertEquals(List.of("11", "99"), sequence(survey, "{'choices':['103']}".replace('\'', '"')));
    }

    /**
     * Turns the answer's quotes into double quotes and validates it. It asserts that the error
     * list holds exactly the expected message, or nothing when null, and returns the result.
     */
    private boolean valid(Question question, String answer, String expectedError) {
        final List<String> errors = new ArrayList<>();
        final boolean valid = question.validate(context, answer == null ? null : answer.replace('\'', '"'), errors);
        assertEquals(expectedError == null ? List.of() : List.of(expectedError), errors);
        return valid;
    }

    @Test
    public void requiredAnswersAreCheckedPerQuestionType() throws Exception {
        final Question exactlyTwo = parse(question(1, "MultiChoice", "Q", "'Required':true,'Minimum':2,'Maximum':2", "",
                alt(11, "A", ""), alt(12, "B", ""), alt(13, "C", "")));
        // Minimum and Maximum of 2 give the "choose 2" message when only one choice is picked.
        assertFalse(valid(exactlyTwo, "{'choices':['11']}", "Please choose 2 alternatives."));
        assertTrue(valid(exactlyTwo, "{'choices':['11','12']}", null));
        // Maximum 0 sets no upper limit, so all three choices pass.
        final Question noUpperLimit = parse(question(2, "MultiChoice", "Q", "'Required':true,'Minimum':1,'Maximum':0", "",
                alt(11, "A", ""), alt(12, "B", ""), alt(13, "C", "")));
        assertTrue(valid(noUpperLimit, "{'choices':['11','12','13']}", null));
        final Question optional = parse(question(3, "OneChoice", "Q", "'Required':false", "", alt(11, "A", "")));
        // An optional question passes with no answer at all.
        assertTrue(valid(optional, null, null));

        final Question oneField = parse(question(4, "FreeText", "Q", "", "",
                alt(21, "Name", "'FreeTextItem':{'Freetext':true,'Required':true}")));
        // With a single required field, empty text gives the plain answer-the-question message.
        assertFalse(valid(oneField, "{'freetext':{'21':''}}", "Please answer the question."));
        final Question twoFields = parse(question(5, "FreeText", "Q", "", "",
                alt(21, "Name", "'FreeTextItem':{'Freetext':true,'Required':false}"),
                alt(22, "Mail", "'FreeTextItem':{'Freetext':true,'Required':true}")));
        // With several fields, an empty required one gives the required-fields message even though
        // the optional field is filled.
        assertFalse(valid(twoFields, "{'freetext':{'21':'Anna','22':''}}", "Please fill in the required fields."));
        // An optional field may be missing from the answer entirely.
        assertTrue(valid(twoFields, "{'freetext':{'22':'a@b.se'}}", null));

        // Matrices: every row (not the comment row) needs its answer.
        final String rows = "'IsHorisontalAlternative':false";
        // Horizontal alternatives are the columns and the others are rows; the IsComment row is
        // exempt from the required check.
        final Question single = parse(question(6, "SingleMatrix", "Q", "'Required':true", "",
                alt(31, "Bad", "'IsHorisontalAlternative':true"), alt(41, "Service", rows), alt(42, "Prices", rows),
                alt(43, "Comment", "'IsComment':true,'FreeTextItem':{'Freetext':true}")));
        // Row 42 has no answer, so the matrix fails.
        assertFalse(valid(single, "{'matrix_choices':{'41':['31']}}", "Please answer the question."));
        assertTrue(valid(single, "{'matrix_choices':{'41':['31'],'42':['31']}}", null));
        final Question multi = parse(question(7, "MultiMatrix", "Q", "'Required':true,'Minimum':1,'Maximum':1", "",
                alt(31, "A", "'IsHorisontalAlternative':true"), alt(32, "B", "'IsHorisontalAlternative':true"),
                alt(41, "Staff", rows)));
        // Minimum and Maximum apply per row: two columns in row 41 exceed the maximum of 1, which
        // gives the singular message.
        assertFalse(valid(multi, "{'matrix_choices':{'41':['31','32']}}", "Please choose 1 alternative."));
        assertTrue(valid(multi, "{'matrix_choices':{'41':['32']}}", null));
        // A comment question passes with no answer even when it is marked required.
        assertTrue(valid(parse(question(8, "Comment", "<b>Info</b>", "'Required':true", "")), null, null));
    }

    @Test
    public void surveysTheAppCannotShowAreRefused() throws Exception {
        // Three horizontal alternatives make a matrix with three columns.
        final String threeColumns = question(1, "SingleMatrix", "Q", "", "", alt(11, "1", "'IsHorisontalAlternative':true"),
                alt(12, "2", "'IsHorisontalAlternative':true"), alt(13, "3", "'IsHorisontalAlternative':true"),
                alt(21, "Row", ""));
        // A limit of 3 accepts three columns, and a limit of 2 refuses them.
        assertTrue(survey(page(1, threeColumns)).isWithinMatrixLimit(3));
        assertFalse(survey(page(1, threeColumns)).isWithinMatrixLimit(2));
        // A Ranking question is refused even with a limit of 6.
        assertFalse(survey(page(1, question(2, "Ranking", "Q", "", ""))).isWithinMatrixLimit(6));
    }
}
