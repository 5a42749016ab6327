/*
 * Turns a JSON array string into publications built by the Publication constructor. It returns
 * them sorted by Publication.compareTo: newest start date first, ties broken by name, with missing
 * dates and names last.
 */
package se.evrivik.lib.esmaker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.json.JsonDataFactory;
import se.evrivik.lib.common.log.Logger;

/**
 * Parses publications from JSON.
 */
final class PublicationParser implements JsonDataFactory<Publication>
{
    @Override
    public List<Publication> parseList(String data)
    {
        List<Publication> forms = new ArrayList<Publication>();
        // Unparsable input is logged and gives an empty list rather than an exception.
        try
        {
            JSONArray jsonPublications = new JSONArray(data);
            for (int i = 0; i < jsonPublications.length(); i++)
            {
                // An element that is not an object throws to the outer catch and ends the loop;
                // publications parsed so far are kept and still sorted.
                final JSONObject jsonFile = jsonPublications.getJSONObject(i);
                // A malformed object is logged and skipped so the rest still load.
                try
                {
                    Publication publication = parseItem(jsonFile);
                    forms.add(publication);
                }
                catch (JSONException e)
                {
                    Logger.error("Error parsing publication from JSON (" + jsonFile + ")", e);
                }
            }
        }
        catch (JSONException e)
        {
            Logger.error("Error parsing publication data as JSON", e);
        }
        Collections.sort(forms);
        return forms;
    }


    @Override
    public Publication parseItem(JSONObject json) throws JSONException
    {
        return new Publication(json);
    }
}
