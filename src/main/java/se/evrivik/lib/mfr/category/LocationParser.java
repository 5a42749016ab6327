package se.evrivik.lib.mfr.category;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.json.JsonListFactory;

/**
 * Parses Location items from a JSONArray instance holding Location records as json objects.
 *
 */
final class LocationParser extends JsonListFactory<Location> {

    LocationParser(String name) {
        super(name);
    }

    @Override
    public Location parseItem(JSONObject source) throws JSONException {
        // Each array element is handed to the Location constructor, which may throw JSONException.
        return new Location(source);
    }
}
