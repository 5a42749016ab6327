package se.evrivik.lib.common.json;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.net.DataFactory;

/**
 * JSON object data factory used to parse a data list from a JSON string.
 *
 * @param <T> Type of the data object factory.
 */
public interface JsonDataFactory<T> extends DataFactory<T> {

  /**
   * Convert provided JSON data string into a list of data objects using
   * implementation-defined technique.
   *
   * @param json JSON data string.
   * @return List of data objects.
   */
  public List<T> parseList(final String json);

  /**
   * Parse a JSON object into an implementation specific data instance.
   *
   * @param item JSON data object.
   * @return Instance of class T. May return null in case the data object
   * fails validation.
   * @throws JSONException In case parsing failed due to JSON data error.
   */
  public T parseItem(JSONObject item) throws JSONException;
}
