/*
 * Holds a survey built from a JSON object with "Publication", "Survey" and "Pages" parts, with its
 * pages kept sorted by page number. Intro and closing pages can be set later; they are inserted at
 * the front and end of the same list. Saved answers and submit state are looked up through
 * SurveyResponse using the publication id. A shared, lazily created parser turns JSON into Survey
 * objects.
 */
package se.evrivik.lib.esmaker;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.JsonUtils;
import se.evrivik.lib.common.json.JsonDataFactory;

public class Survey {
    private SurveyPage introPage;
    private SurveyPage closingPage;
    private String publicationId;
    private String publicId;
    private String name;
    private String description;
    private int id;
    private boolean onlyOneAnswerPerComputer;
    private final List<SurveyPage> pages = new ArrayList<SurveyPage>();
    private static JsonDataFactory<Survey> parser;
    /**
     * A single shared ascending comparator, used to sort pages after loading.
     */
    private static final Comparator<SurveyPage> pageOrder = createPageComparator(true);

    public Survey(){}

    /**
     * A missing "Publication" or "Survey" object throws JSONException. A missing "Id" reads as 0,
     * and missing "Settings" leaves the one-answer flag false.
     */
    public Survey(JSONObject data) throws JSONException {

        JSONObject publication = data.getJSONObject("Publication");
        setPublicationId(JsonUtils.getStringOrNull(publication,"Publicid"));
        setId(publication.optInt("Id"));
        JSONObject settings = publication.optJSONObject("Settings");
        if(settings != null) {
            setOnlyOneAnswerPerComputer(settings.optBoolean("OnlyOneAnswerPerComputer", false));
        }

        JSONObject survey = data.getJSONObject("Survey");
        setPublicId(JsonUtils.getStringOrNull(survey,"PublicId"));
        setName(JsonUtils.getStringOrNull(survey,"Name"));
        setDescription(JsonUtils.getStringOrNull(survey,"Description"));
        loadPages(data);
        // Pages are sorted after loading, so list index order matches page number order, for
        // example numbers 7, 2, 4 end up at indexes 0, 1, 2 as 2, 4, 7.
        Collections.sort(pages,pageOrder);
    }

    private void loadPages(JSONObject data) throws JSONException {
        JSONArray pagesJson = data.optJSONArray("Pages");
        if(pagesJson != null){
            for(int index = 0; index < pagesJson.length(); index++) {
                // Pages that the parser returns as null are skipped rather than added; a missing
                // "Pages" array gives an empty list.
                SurveyPage page = SurveyPage.getParser().parseItem(pagesJson.getJSONObject(index));
                if(page != null){
                    pages.add(page);
                }
            }
        }

    }

    /**
     * Looks up by list index, not page number; an index outside 0 to size minus 1 returns null.
     */
    public SurveyPage getPage(int pageId){
        if(pageId < 0 || pageId >= pages.size())
            return null;
        return pages.get(pageId);
    }

    // False if a page has invalid questions or a matrix question has more options than the limit.
    public boolean isWithinMatrixLimit(int matrixLimit) {
        // Returns on the first failure. For example, with a limit of 10, a matrix question with 12
        // options makes the result false.
        for(SurveyPage page : getPages()) {
            if(page.hasInvalidQuestions()) {
                return false;
            }
            for (Question question : page.getQuestions()) {
                switch (question.getType()) {
                    case SingleMatrix:
                    case MultiMatrix:
                        // Both single and multi matrix types are cast to MultiMatrixQuestion
                        // before their options are counted.
                        if(((MultiMatrixQuestion) question).getOptions(true).size() > matrixLimit) {
                            return false;
                        } else {
                            continue;
                        }
                    default:
                        //Not a matrix question.
                        continue;
                }
            }
        }
        return true;
    }

    /**
     * Returns -1 when there are no pages.
     */
    public int getLastPageIndex(){
        return pages.size() - 1;
    }
    /**
     * Matches on page number rather than list position; returns the first match or null.
     */
    public SurveyPage getPageById(int pageId){
        for(SurveyPage page : pages){
            if(page.getPageNumber() == pageId)
                return page;
        }
        return null;

    }

    public void setPublicId(String publicId) {
        this.publicId = publicId;
    }

    public void setPublicationId(String publicationId) {
        this.publicationId = publicationId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPublicationId() {
        return publicationId;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isOnlyOneAnswerPerComputer() {
        return onlyOneAnswerPerComputer;
    }

    public void setOnlyOneAnswerPerComputer(boolean onlyOneAnswerPerComputer) {
        this.onlyOneAnswerPerComputer = onlyOneAnswerPerComputer;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public SurveyPage getClosingPage() {
        return closingPage;
    }

    /**
     * Passing null only clears the field and leaves the page list as it is.
     */
    public void setIntroPage(SurveyPage intro){
        introPage = intro;
        if(intro == null){
            return;
        }
        //Remove intro from pages
        if(!pages.isEmpty()) {
            SurveyPage page = pages.get(0);
            // Only the first page is compared. If its page number matches the intro's, it is
            // replaced; otherwise the intro is inserted ahead of it and the list grows by one.
            if(page.getPageNumber() == intro.getPageNumber()){
                pages.remove(page);
            }
        }

        //Add intro to beginning
        pages.add(0, intro);
    }

    public void setClosingPage(SurveyPage closing){
        closingPage = closing;
        if(closing == null){
            return;
        }
        //Remove closing from pages
        if(!pages.isEmpty()) {
            // Mirrors setIntroPage at the end of the list: only the last page is compared and
            // replaced when the page numbers match.
            SurveyPage page = pages.get(pages.size() - 1);
            if(page.getPageNumber() == closing.getPageNumber()){
                pages.remove(page);
            }
        }

        //Add closing to end.
        pages.add(closing);
    }

    public List<SurveyPage> getPages(){
        return pages;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isSubmitted(Context context){
        return SurveyResponse.isSubmittedSurvey(context,getPublicationId());
    }

    public boolean isDraftSaved(Context context){
        return SurveyResponse.isStartedSurvey(context,getPublicationId());
    }

    /**
     * Searches pages in list order and returns the first question that a page finds for the tag,
     * or null.
     */
    public Question getAnswer(String questionTag) {
        for(SurveyPage page : pages ) {
            Question question = page.findQuestion(questionTag);
            if(question != null) {
                return question;
            }
        }
        return null;
    }

    public SurveyResponse loadResponse(Context context) {
        return SurveyResponse.forSurvey(context,getPublicationId());
    }

    private static Comparator<SurveyPage> createPageComparator(final boolean asc){
        return new PageOrderComparator(asc);
    }

    /**
     * Created on the first call and reused after that.
     */
    public static JsonDataFactory<Survey> getParser(){
        if(parser == null){
            parser = new SurveyJsonParser();
        }
        return parser;
    }
}
