package se.evrivik.lib.common.json;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.log.Logger;

/**
 * Abstract JSON object data factory used to parse a data list from a JSON
 * string containing a list array with the provided key.
 *
 * @param <T> Type of the data object factory.
 */
public abstract class JsonListFactory<T> implements JsonDataFactory<T> {
  /**
   * Key of the array inside the top-level JSON object; every parsed string must be an object
   * holding an array under this key.
   */
  private final String arrayKey;

  /**
   * Construct with the array list key that will be used to retrieve the list
   * from the JSON object.
   *
   * @param arrayKey Array list key.
   */
  public JsonListFactory(String arrayKey) {
    this.arrayKey = arrayKey;
  }

  @Override
  public List<T> parseList(String json) {
    final List<T> data = new ArrayList<T>();
    try {
      // A malformed string or a missing key is caught by the outer catch and gives an empty list,
      // so the result is never null.
      final JSONObject lock = new JSONObject(json);
      final JSONArray dataJson = lock.getJSONArray(arrayKey);
      int size = dataJson.length();
      JSONObject item;
      for (int i = 0; i < size; i++) {
        // An element that is not an object throws to the outer catch, which ends the loop and
        // returns the items parsed so far.
        item = dataJson.getJSONObject(i);
        try {
          // A failing item is logged and skipped so later items still parse. Items for which
          // parseItem returns null are dropped.
          T value = parseItem(item);
          if (value != null) {
            data.add(value);
          }
        }
        catch (JSONException ex) {
          Logger.error("Error parsing  item from JSON (" + item + ")", ex);
        }
      }
    }
    catch (JSONException ex) {
      Logger.error("Error parsing " + " list data as JSON", ex);
    }
    return data;
  }
}
