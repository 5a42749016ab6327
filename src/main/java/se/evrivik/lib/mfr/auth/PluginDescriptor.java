/*
 * Describes an authentication plugin read from JSON: its id, label, description and external
 * identifier. Equality and hashing use all four fields, so two descriptors built from the same
 * JSON compare equal.
 */
package se.evrivik.lib.mfr.auth;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.JsonUtils;

public class PluginDescriptor
{
    private String  label;
    private String  description;
    private String  pluginId;
    private String  externalIdentifier;

    /**
     * The id, label and description go through getStringOrNull, and the external identifier goes
     * through getTrimmedString, so surrounding whitespace in that value does not affect equality.
     */
    public PluginDescriptor(JSONObject json)
      throws JSONException
    {
        setPluginId(JsonUtils.getStringOrNull(json, "plugin_id"));
        setLabel(JsonUtils.getStringOrNull(json, "label"));
        setDescription(JsonUtils.getStringOrNull(json, "description"));
        setExternalIdentifier(JsonUtils.getTrimmedString(json, "external_identifier"));
    }

    public String getPluginId()
    {
        return pluginId;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setExternalIdentifier(String externalIdentifier)
    {
        this.externalIdentifier = externalIdentifier;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    /**
     * Compares all four fields with Objects.equals, so a null field equals only a null field. Any
     * object that is not a PluginDescriptor, including null, gives false.
     */
    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof PluginDescriptor))
        {
            return false;
        }

        PluginDescriptor     sp;

        sp = (PluginDescriptor)other;

        if (!java.util.Objects.equals(pluginId, sp.pluginId))
        {
            return false;
        }

        if (!java.util.Objects.equals(label, sp.label))
        {
            return false;
        }

        if (!java.util.Objects.equals(description, sp.description))
        {
            return false;
        }

        if (!java.util.Objects.equals(externalIdentifier, sp.externalIdentifier))
        {
            return false;
        }

        return true;
    }

    /**
     * ORs together the hashes of the non-null fields, and a null field adds 0. Equal descriptors
     * have identical fields, so their hashes match as equals requires.
     */
    @Override
    public int hashCode()
    {
        int     hash;

        hash = 0;

        if (pluginId != null)
        {
            hash |= pluginId.hashCode();
        }

        if (label != null)
        {
            hash |= label.hashCode();
        }

        if (description != null)
        {
            hash |= description.hashCode();
        }

        if (externalIdentifier != null)
        {
            hash |= externalIdentifier.hashCode();
        }

        return hash;
    }

    public void setPluginId(String pluginId)
    {
        this.pluginId = pluginId;
    }

    public String getExternalIdentifier()
    {
        return externalIdentifier;
    }

    /**
     * Sets only the id and leaves the other fields null. Such a descriptor equals only one with
     * the same id whose other three fields are also null.
     */
    public PluginDescriptor(String id)
    {
        pluginId = id;
    }
}
