/*
 * Answers a one-question survey, then removes it from the server so the submission is refused. The
 * app must keep its final screen, and after the survey is restored the second Submit succeeds.
 * Opening the survey again asks before it is answered again, and choosing to answer starts with an
 * empty free-text field. The survey JSON comes from the helpers shared from SurveyTest.
 */
package se.evrivik.lib.esmaker;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

import se.evrivik.lib.testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static se.evrivik.lib.esmaker.SurveyTest.alt;
import static se.evrivik.lib.esmaker.SurveyTest.json;
import static se.evrivik.lib.esmaker.SurveyTest.question;
import static se.evrivik.lib.testing.AppRun.homeGrid;
import static se.evrivik.lib.testing.AppRun.internal;
import static se.evrivik.lib.testing.AppRun.plugins;

/** A refused submission keeps the answers for another try; a submitted survey asks before it is answered again. */
@RunWith(RobolectricTestRunner.class)
public class SurveyResubmitTest {

    @Test
    public void aRefusedSubmissionCanBeRetriedAndAnAnsweredSurveyAnsweredAgain() throws Exception {
        // The only question is an optional free-text field, so Next passes with or without text.
        final String survey = json("{'Publication':{'Id':4712,'Publicid':'pub-2','Settings':{'OnlyOneAnswerPerComputer':false}},"
                + "'Survey':{'PublicId':'s-2','Name':'Staff survey','Description':'Once a year'},'Pages':[{'PageNumber':1,"
                + "'Questions':[" + question(21, "FreeText", "Anything else?", "", "",
                alt(201, "", "'FreeTextItem':{'Freetext':true,'Required':false}")) + "]}]}");
        AppRun run = AppRun.withPlugins("");
        // publication_id ties the plugin to a single survey instead of a list filtered by tag.
        run.server.put("plugins/demo.json", plugins(homeGrid(), internal("4", "Staff", "EsMaker",
                "{\"base_url\":\"" + run.server.url() + "\",\"apikey\":\"K\",\"portalkey\":\"P\",\"publication_id\":\"pub-2\"}",
                "\"list_index\":1")));
        run.server.put("esmaker/surveys/K/P/pub-2", survey);
        run.launch();
        run.waitForText("Staff");
        run.tap("Staff");
        run.waitForText("Press Next to begin.");
        run.tap("Next");
        run.waitForText("Anything else?");
        ((EditText) run.activity.findViewById(R.id.freetext)).setText("More coffee");
        run.tap("Next");
        run.waitForText("Thank you. Press Submit to send your answers.");

        // The survey was withdrawn meanwhile: the server refuses the answers.
        Files.delete(run.server.content().resolve("esmaker/surveys/K/P/pub-2"));
        run.tap("Submit");
        run.waitUntil("the failure toast", () -> "Your answers could not be submitted.".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the final screen stays, so Submit can be tapped again with the same
        // answers.
        assertTrue(run.texts().contains("Thank you. Press Submit to send your answers."));

        run.server.put("esmaker/surveys/K/P/pub-2", survey);
        run.tap("Submit");
        run.waitUntil("the submitted toast", () -> "Thank you, your answers have been submitted.".equals(ShadowToast.getTextOfLatestToast()));
        // Two posts reached the answers endpoint: the refused one and the accepted one.
        assertEquals(2, run.server.received("/esmaker/answers/K/P").size());
        // The retry still carries the text typed before the refusal.
        assertTrue(run.server.received("/esmaker/answers/K/P").get(1).text().contains("More coffee"));
        // A successful submit closes the survey fragment.
        assertTrue(!(run.pluginFragment() instanceof SurveyFragment));

        // In again: the app asks before the answers are cleared.
        run.tap("Staff");
        run.waitForText("You have already answered this survey.");
        run.tap("Answer again");
        run.tap("Next");
        run.waitForText("Anything else?");
        // Choosing Answer again cleared the saved answers, so the field starts empty.
        assertEquals("", ((EditText) run.activity.findViewById(R.id.freetext)).getText().toString());
    }
}
