/*
 * Turns JSON into Survey objects. A list parse reads the whole string as one object and yields at
 * most one survey. A parse error is logged and gives an empty list instead of throwing.
 */
package se.evrivik.lib.esmaker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.json.JsonDataFactory;
import se.evrivik.lib.common.log.Logger;

final class SurveyJsonParser implements JsonDataFactory<Survey> {
    @Override
    public List<Survey> parseList(String jsonData) {
        List<Survey> surveyList = new ArrayList<Survey>();
        try {
            // A JSON error anywhere, including in Survey's constructor, leaves the list empty.
            surveyList.add(parseItem(new JSONObject(jsonData)));
        } catch (JSONException e) {
            Logger.error("Error parsing survey data from JSON", e);
        }
        return surveyList;
    }

    @Override
    public Survey parseItem(JSONObject data) throws JSONException {
        return new Survey(data);
    }
}
