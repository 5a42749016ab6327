/*
 * Answers a survey with one question of each type through the UI, one question per screen, and
 * checks the JSON the app posts. Basic, matrix and text answers are compared as colon-joined id
 * strings. Along the way it covers the list filtered by publication tag, Next refused on invalid
 * answers, the draft kept when leaving, the status shown per publication, and a survey the server
 * lacks. The static helpers json, alt and question build survey JSON and are shared with the other
 * survey tests. The private view helpers search the visible view tree.
 */
package se.evrivik.lib.esmaker;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import se.evrivik.lib.testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static se.evrivik.lib.testing.AppRun.homeGrid;
import static se.evrivik.lib.testing.AppRun.internal;
import static se.evrivik.lib.testing.AppRun.plugins;

@RunWith(RobolectricTestRunner.class)
public class SurveyTest {

    /**
     * Every single quote becomes a double quote, so names and texts passed in cannot contain an
     * apostrophe.
     */
    static String json(String singleQuoted) {
        return singleQuoted.replace('\'', '"');
    }

    /**
     * The two publications carry tags 7 and 8; the plugin filters on tag 7, so only the first is
     * listed.
     */
    static final String PUBLICATIONS = json("[{'Id':'pub-1','PublicationTagId':'7','Name':'Customer survey',"
            + "'StartDate':'2019-05-01T08:00:00','Survey':{'Description':'Tell us what you think'}},"
            + "{'Id':'pub-2','PublicationTagId':'8','Name':'Staff survey','StartDate':'2019-06-01T08:00:00'}]");

    /**
     * Builds an active alternative whose sort order equals its id; settings is inserted as-is
     * inside the Settings object.
     */
    static String alt(int id, String name, String settings) {
        return "{'Id':'" + id + "','Name':'" + name + "','Active':true,'SortOrder':" + id + ",'Settings':{" + settings + "}}";
    }

    /**
     * Builds an active question. required goes inside RequiredSetting, and extra is appended as-is
     * after Settings, so a non-empty extra must start with a comma.
     */
    static String question(int id, String type, String name, String required, String extra, String... alternatives) {
        return "{'Id':'" + id + "','Name':'" + name + "','Comment':'','Active':true,'SortOrder':" + id
                + ",'QuestionType':{'Name':'" + type + "'},'RequiredSetting':{" + required + "},'Settings':{}" + extra
                + ",'Alternatives':[" + String.join(",", alternatives) + "]}";
    }

    /** One page, one question of each type. */
    static final String SURVEY = json("{'Publication':{'Id':4711,'Publicid':'pub-1','Settings':{'OnlyOneAnswerPerComputer':false}},"
            + "'Survey':{'PublicId':'s-1','Name':'Customer survey','Description':'Tell us what you think'},"
            + "'Pages':[{'PageNumber':1,'Questions':["
            + question(11, "OneChoice", "How satisfied are you?", "'Required':true,'Minimum':1,'Maximum':1", "",
                    alt(101, "Satisfied", ""), alt(102, "Other", "'FreeTextItem':{'Freetext':true,'Required':false}")) + ","
            + question(12, "MultiChoice", "What did you buy?", "'Required':true,'Minimum':1,'Maximum':2", "",
                    alt(111, "Bread", ""), alt(112, "Milk", ""), alt(113, "Cheese", "")) + ","
            + question(13, "DropDown", "Which shop?", "", "", alt(121, "North", ""), alt(122, "South", "")) + ","
            + question(14, "FreeText", "Who are you?", "", "",
                    alt(131, "Name", "'FreeTextItem':{'Freetext':true,'Required':true}")) + ","
            + question(15, "Comment", "<b>Almost done</b>", "", "") + ","
            + question(16, "HPS", "Would you come again?", "", ",'HpsSetting':{'LeftFlag':'Never','RightFlag':'Surely','ShowScale':true}",
                    alt(141, "1", ""), alt(142, "2", ""), alt(143, "3", ""), alt(144, "No opinion", "'HpsExtraAlternative':true")) + ","
            + question(17, "SingleMatrix", "Rate us", "'Required':true", "",
                    alt(151, "Bad", "'IsHorisontalAlternative':true"), alt(152, "Good", "'IsHorisontalAlternative':true"),
                    alt(161, "Service", ""), alt(162, "Prices", "")) + ","
            + question(18, "MultiMatrix", "Which fit?", "", "",
                    alt(171, "Fast", "'IsHorisontalAlternative':true"), alt(172, "Kind", "'IsHorisontalAlternative':true"),
                    alt(181, "Staff", ""))
            + "]}]}");

    @Test
    public void answersASurveyOneQuestionAtATimeAndSubmitsIt() throws Exception {
        AppRun run = AppRun.withPlugins("");
        // Plugin 4 lists the tag-7 publications; plugin 5 names pub-9, which the server never has.
        run.server.put("plugins/demo.json", plugins(homeGrid(), internal("4", "Surveys", "EsMaker",
                "{\"base_url\":\"" + run.server.url() + "\",\"apikey\":\"K\",\"portalkey\":\"P\",\"publication_tag\":\"7\"}",
                "\"list_index\":1"), internal("5", "Lost survey", "EsMaker", "{\"base_url\":\"" + run.server.url()
                + "\",\"apikey\":\"K\",\"portalkey\":\"P\",\"publication_id\":\"pub-9\"}", "\"list_index\":2")));
        run.server.put("esmaker/publications/K/P", PUBLICATIONS);
        run.server.put("esmaker/surveys/K/P/pub-1", SURVEY);
        run.launch();
        run.waitForText("Surveys");
        run.tap("Surveys");
        // The list holds the publications of the configured tag only, not yet answered.
        run.waitForText("Customer survey");
        assertTrue(!run.texts().contains("Staff survey"));
        // described() returns the first of the given status descriptions found on screen.
        assertEquals("Not answered", described(run, "Not answered", "Started", "Submitted"));

        run.tap("Customer survey");
        run.waitForText("Press Next to begin.");
        run.tap("Next");
        // A required question: Next is refused until it is answered.
        run.waitForText("How satisfied are you?");
        run.tap("Next");
        assertTrue(run.texts().contains("Please answer the question."));
        run.tap("OK");
        run.tap("Satisfied");
        run.tap("Next");
        run.waitForText("What did you buy?");
        run.tap("Bread");
        run.tap("Milk");
        run.tap("Cheese");
        run.tap("Next");
        // Three choices exceed Maximum 2, which gives the range message; tapping Cheese again
        // unchecks it.
        assertTrue(run.texts().contains("Please choose 1 to 2 alternatives."));
        run.tap("OK");
        run.tap("Cheese");
        // Leaving keeps the draft: back through the questions to the list, then in again.
        run.pressBack();
        run.pressBack();
        run.pressBack();
        run.waitForText("Tell us what you think");
        // The kept draft shows the survey as Started.
        assertEquals("Started", described(run, "Not answered", "Started", "Submitted"));
        run.tap("Customer survey");
        run.waitForText("Press Next to begin.");
        run.tap("Next");
        assertTrue(checked(run, "Satisfied"));
        run.tap("Next");
        // The draft kept Bread and Milk, and Cheese stayed unchecked.
        assertTrue(checked(run, "Bread") && checked(run, "Milk") && !checked(run, "Cheese"));
        run.tap("Next");

        run.waitForText("Which shop?");
        run.tap("South");
        run.tap("Next");
        run.waitForText("Who are you?");
        ((EditText) run.activity.findViewById(R.id.freetext)).setText("Anna");
        run.tap("Next");
        // The Comment question shows its HTML in a WebView in the title's place.
        run.waitUntil("the comment page", () -> run.activity.findViewById(R.id.title) instanceof android.webkit.WebView);
        assertTrue(org.robolectric.Shadows.shadowOf((android.webkit.WebView) run.activity.findViewById(R.id.title))
                .getLastLoadDataWithBaseURL().data.contains("<b>Almost done</b>"));
        run.tap("Next");
        run.waitForText("Would you come again?");
        // The HPS scale reads the two flags, then the alternatives, with the extra alternative
        // last.
        assertTrue(run.texts().contains("Never\nSurely\n1\n2\n3\nNo opinion"));
        run.tap("3");
        run.tap("Next");
        run.waitForText("Rate us");
        // Both columns of the Service row are tapped; in a SingleMatrix only the last (Good, 152)
        // is kept, as 17:152:161 below shows.
        clickDescribed(run, "Service, Bad");
        clickDescribed(run, "Service, Good");
        clickDescribed(run, "Prices, Bad");
        run.tap("Next");
        run.waitForText("Which fit?");
        // The MultiMatrix keeps both columns for the Staff row.
        clickDescribed(run, "Staff, Fast");
        clickDescribed(run, "Staff, Kind");
        run.tap("Next");
        run.waitForText("Thank you. Press Submit to send your answers.");
        run.tap("Submit");

        run.waitUntil("the submitted toast", () -> "Thank you, your answers have been submitted.".equals(ShadowToast.getTextOfLatestToast()));
        final JSONObject sent = new JSONObject(run.server.received("/esmaker/answers/K/P").get(0).text());
        assertEquals(4711, sent.getInt("PublicationId"));
        // Each basic answer is question:alternative: 11 Satisfied, 12 Bread and Milk, 13 South,
        // and 16 the third scale step.
        assertEquals(set("11:101", "12:111", "12:112", "13:122", "16:143"), pairs(sent.getJSONArray("AnswerBasics"),
                "QuestionId", "AlternativeId"));
        // Matrix entries read question:column:row, so Service ends at Good (152) and Prices at Bad
        // (151).
        assertEquals(set("17:152:161", "17:151:162", "18:171:181", "18:172:181"), pairs(sent.getJSONArray("AnswerMatrices"),
                "QuestionId", "HorisontalAlternativeId", "VerticalAlternativeId"));
        // The free text is sent under the alternative of its field.
        assertEquals(set("14:131:Anna"), pairs(sent.getJSONArray("AnswerTexts"), "QuestionId", "AlternativeId", "Data"));
        // The server kept it; the survey closes and the list shows it submitted.
        assertEquals(1, new JSONArray(new String(java.nio.file.Files.readAllBytes(
                run.server.content().resolve("esmaker/answers/K/P/4711.json")), "UTF-8")).length());
        run.waitForText("Tell us what you think");
        assertEquals("Submitted", described(run, "Not answered", "Started", "Submitted"));

        // A survey the server doesn't have: told so, and nothing is submitted.
        run.pressBack();
        run.tap("Lost survey");
        // The missing publication shows a message, and Submit posts nothing, so the count stays at
        // 1.
        run.waitForText("The survey could not be loaded.");
        run.tap("Submit");
        assertEquals(1, run.server.received("/esmaker/answers/K/P").size());
    }

    private static java.util.Set<String> set(String... items) {
        // A sorted set, so the comparison ignores order.
        return new java.util.TreeSet<>(java.util.Arrays.asList(items));
    }

    private static java.util.Set<String> pairs(JSONArray entries, String... keys) throws Exception {
        // Joins the given keys of each entry with colons into a sorted set, so order is ignored
        // and duplicate entries collapse.
        final java.util.Set<String> out = new java.util.TreeSet<>();
        for (int i = 0; i < entries.length(); i++) {
            final List<String> values = new ArrayList<>();
            for (String key : keys) {
                values.add(entries.getJSONObject(i).getString(key));
            }
            out.add(String.join(":", values));
        }
        return out;
    }

    /** Whether the check box of the option labelled text is checked. */
    private static boolean checked(AppRun run, String text) {
        // Takes the first visible text view with exactly this text, then climbs its parents until
        // one holds a CompoundButton with the checkbox id.
        final List<View> found = new ArrayList<>();
        find(run.activity.getWindow().getDecorView(), v -> v instanceof android.widget.TextView
                && text.contentEquals(((android.widget.TextView) v).getText()), found);
        View row = found.get(0);
        while (!(row.findViewById(R.id.checkbox) instanceof CompoundButton)) {
            row = (View) row.getParent();
        }
        return ((CompoundButton) row.findViewById(R.id.checkbox)).isChecked();
    }

    /** Which of the given content descriptions a shown view has. */
    private static String described(AppRun run, String... descriptions) {
        // Descriptions are tried in the given order; the result is null if none is shown.
        for (String description : descriptions) {
            final List<View> found = new ArrayList<>();
            find(run.activity.getWindow().getDecorView(), v -> description.contentEquals(
                    v.getContentDescription() == null ? "" : v.getContentDescription()), found);
            if (!found.isEmpty()) {
                return description;
            }
        }
        return null;
    }

    /** Taps the matrix cell with the given content description (the cell around the check box takes the tap). */
    private static void clickDescribed(AppRun run, String description) {
        // Taps the parent of the first view with this description, then settles so that the next
        // lookup sees the new state.
        final List<View> found = new ArrayList<>();
        find(run.activity.getWindow().getDecorView(), v -> description.contentEquals(
                v.getContentDescription() == null ? "" : v.getContentDescription()), found);
        ((View) found.get(0).getParent()).performClick();
        run.settle();
    }

    private static void find(View view, java.util.function.Predicate<View> match, List<View> out) {
        // A depth-first walk that skips each view that isn't visible, together with its whole
        // subtree, and collects every match in tree order.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (match.test(view)) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), match, out);
            }
        }
    }
}
