package se.evrivik.lib.mfr.category;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.json.JsonListFactory;

/**
 * Parses Information items from a JSONArray instance holding Information records as json objects.
 *
 */
final class InformationParser extends JsonListFactory<Information> {

    /**
     * The name is passed unchanged to JsonListFactory.
     */
    InformationParser(String name) {
        super(name);
    }

    @Override
    public Information parseItem(JSONObject source) throws JSONException {
        // Every element must hold an "Information" object, or this throws JSONException.
        return new Information(source);
    }
}
