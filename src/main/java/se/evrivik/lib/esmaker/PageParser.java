/*
 * Turns JSON into SurveyPage objects. parseList reads the whole string as one page object, so its
 * list holds at most one page, and a parse failure is logged and yields an empty list. parseItem
 * hands the object to the SurveyPage JSON constructor.
 */
package se.evrivik.lib.esmaker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.json.JsonDataFactory;
import se.evrivik.lib.common.log.Logger;

final class PageParser implements JsonDataFactory<SurveyPage>
{
    @Override
    public List<SurveyPage> parseList(String json)
    {
        List<SurveyPage> result = new ArrayList<SurveyPage>();

        try
        {
            result.add(parseItem(new JSONObject(json)));
        }
        catch (JSONException e)
        {
            Logger.error("Error parsing survey page from JSON", e);
        }
        return result;
    }

    @Override
    public SurveyPage parseItem(JSONObject jo) throws JSONException
    {
        return new SurveyPage(jo);
    }
}
