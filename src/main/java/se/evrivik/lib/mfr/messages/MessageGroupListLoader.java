/*
 * Parses each JSON item of a group list into a MessageGroup. The list identifier is passed on to
 * JsonListFactory, and MessageGroup.getFactory creates this loader with "messagegroups".
 */
package se.evrivik.lib.mfr.messages;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.json.JsonListFactory;

final class MessageGroupListLoader
    extends
        JsonListFactory<MessageGroup>
{
    MessageGroupListLoader(String identifier)
    {
        super(identifier);
    }

    @Override
    public MessageGroup parseItem(JSONObject jsonItem)
        throws
            JSONException
    {
        return new MessageGroup(jsonItem);
    }
}
