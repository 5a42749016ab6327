package se.evrivik.lib.mfr.contacts;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.json.JsonListFactory;

/**
 * Used to parse Contact JSON data.
 */
final class ContactJsonParser extends JsonListFactory<ContactItem>
{
    final Uri uri;

    /**
     * Constructs a new instance.
     *
     * @param arrayName Name of the JSON array.
     * @param uri       Uri passed to each parsed contact.
     */
    ContactJsonParser (final String arrayName, final Uri uri)
    {
        // arrayName is handed on to JsonListFactory.
        super (arrayName);
        this.uri = uri;
    }

    @Override
    public ContactItem parseItem (final JSONObject jsonObject) throws JSONException
    {
        // Every parsed contact receives the same uri given to the constructor.
        return new ContactItem (jsonObject, uri);
    }
}
