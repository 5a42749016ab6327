/*
 * Parses each JSON item of the message list into a Message. The identifier given to the
 * constructor is passed on to JsonListFactory unchanged.
 */
package se.evrivik.lib.mfr.messages;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.json.JsonListFactory;

final class MessageListLoader
    extends
        JsonListFactory<Message>
{
    MessageListLoader(String identifier)
    {
        super(identifier);
    }

    @Override
    public Message parseItem(JSONObject jsonItem)
        throws
            JSONException
    {
        return new Message(jsonItem);
    }
}
