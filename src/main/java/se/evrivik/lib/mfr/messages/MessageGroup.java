/*
 * A message group parsed from JSON, with an id, a name and a label, plus one shared factory that
 * turns a server list into MessageGroup objects. The constructor expects the fields wrapped in a
 * "Messagegroup" object and leaves any missing field null. copyFrom overwrites all three fields
 * from another group.
 */
package se.evrivik.lib.mfr.messages;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.JsonUtils;
import se.evrivik.lib.common.net.Identifiable;
import se.evrivik.lib.common.json.JsonDataFactory;

public class MessageGroup
    implements
        Identifiable<MessageGroup>
{
    private String  id;

    private String  name;

    private String  label;

    private static  JsonDataFactory<MessageGroup>   factory;

    public MessageGroup (JSONObject jMessageGroup)
        throws
            JSONException
    {
        // The item is unwrapped first; if the "Messagegroup" key is absent, getJSONObject throws
        // JSONException.
        jMessageGroup   = jMessageGroup.getJSONObject("Messagegroup");

        id              = JsonUtils.getStringOrNull(jMessageGroup, "id");
        name            = JsonUtils.getStringOrNull(jMessageGroup, "name");
        label           = JsonUtils.getStringOrNull(jMessageGroup, "label");
    }

    public void setLabel (String label)
    {
        this.label  = label;
    }

    public void setName (String name)
    {
        this.name   = name;
    }

    @Override
    public String getId()
    {
        return id;
    }

    public void setId(String value)
    {
        this.id = value;
    }

    public String getLabel()
    {
        return label;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public void copyFrom(MessageGroup item)
    {
        setId(item.getId());
        setName(item.getName());
        setLabel(item.getLabel());
    }

    public static JsonDataFactory<MessageGroup> getFactory()
    {
        // Created on the first call and shared by every later caller. The loader is given the
        // "messagegroups" identifier.
        if (factory == null)
        {
            factory    =   new MessageGroupListLoader("messagegroups");
        }

        return factory;
    }
}
