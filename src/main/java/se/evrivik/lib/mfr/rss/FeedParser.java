package se.evrivik.lib.mfr.rss;

import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.common.json.JsonDataFactory;

/**
 * {@link JsonDataFactory} implementation that provides a parser that can generate a list
 * of {@link FeedItem} instances given as a Google RSS feed result JSON encoded text,
 * falling back to XML parsing when the data is not such JSON.
 */
final class FeedParser implements JsonDataFactory<FeedItem>
{
    @Override
    public List<FeedItem> parseList(String data)
    {
        // Strips a leading byte order mark so that both the JSON and XML parsers start at the
        // first real character. The emptiness check guards charAt.
        if (!TextUtils.isEmpty(data) && data.charAt(0) == '\uFEFF')
        {
            data=data.substring(1); // Remove the Unicode BOM
        }
        List<FeedItem> ret=new ArrayList<>();

        try
        {
            JSONObject json=new JSONObject(data);
            // A missing responseData, feed or entries key, or any other failure here, sends the
            // whole data to the XML parser below.
            JSONArray entries=json.getJSONObject("responseData").getJSONObject("feed").getJSONArray("entries");

            for (int i=0; i < entries.length(); i++)
            {
                // A non-object entry throws from here into the outer catch, not the per-entry one
                // below.
                JSONObject entryJson=entries.getJSONObject(i);

                try
                {
                    // A malformed entry is logged and skipped, and the remaining entries are still
                    // parsed.
                    ret.add(parseItem(entryJson));
                }
                catch (JSONException jex)
                {
                    Logger.error("Error parsing RSS item from JSON (" + entryJson + ")", jex);
                }
            }
        }
        catch (Exception ex)
        {
            Logger.error("Error parsing RSS data as JSON", ex);

            try
            {
                // Replaces ret only if XML parsing succeeds. If it fails, ret keeps any JSON
                // entries added before the exception.
                ret=FeedItem.createXmlParser().parseList(data);
            }
            catch (IOException xex)
            {
                Logger.error("Error parsing RSS data as XML too", xex);
            }
        }
        // Never throws. The list is empty when both JSON and XML parsing yield nothing.
        return ret;
    }

    @Override
    public FeedItem parseItem(JSONObject json) throws JSONException
    {
        return new FeedItem(json);
    }
}
