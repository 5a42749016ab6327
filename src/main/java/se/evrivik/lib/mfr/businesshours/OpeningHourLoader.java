/*
 * List factory that builds an OpeningHour from each JSON element found under the given key. A
 * malformed element makes parseItem throw JSONException.
 */
package se.evrivik.lib.mfr.businesshours;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.json.JsonListFactory;

final class OpeningHourLoader
  extends JsonListFactory<OpeningHour>
{
    OpeningHourLoader(String key)
    {
        super(key);
    }

    @Override
    public OpeningHour parseItem(JSONObject json)
      throws JSONException
    {
        return new OpeningHour(json);
    }
}
