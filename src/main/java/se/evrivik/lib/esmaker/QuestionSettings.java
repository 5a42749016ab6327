/*
 * Holds the settings of one question or alternative, all read from a JSON object in the
 * constructor: identity and name, active flag, sort order, page switch targets and display flags.
 * The setters allow later changes. SequenceNavigator reads the page switch ids and SurveyFragment
 * reads the free text and comment flags.
 */
package se.evrivik.lib.esmaker;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.JsonUtils;

public class QuestionSettings
{
    private String id;
    private String name;
    private boolean active;
    private int sortOrder;
    private String pageSwitchGoTo;
    private String pageSwitchThenTo;
    private boolean freeText;
    private boolean required;
    private boolean isComment;
    private boolean hpsExtraAlternative;
    private boolean horizontalAlternative;

    /**
     * Missing keys fall back to defaults: Active is true and SortOrder is 0. Name is read as a
     * possibly null string and then passed through Question.decode.
     */
    public QuestionSettings(JSONObject json) throws JSONException
    {
        setId(JsonUtils.getStringOrNull(json, "Id"));
        setName(Question.decode(JsonUtils.getStringOrNull(json, "Name")));
        setActive(json.optBoolean("Active", true));
        setSortOrder(json.optInt("SortOrder", 0));
        // Without a Settings object every flag stays false and both page switch ids stay null.
        final JSONObject settings = json.optJSONObject("Settings");

        if (settings != null)
        {
            // Page switch values are page ids kept as strings; SequenceNavigator.buildSequence
            // parses them with Integer.parseInt and treats an empty value as no switch.
            setPageSwitchGoTo(JsonUtils.getStringOrNull(settings, "PageSwitchGoTo"));
            setPageSwitchThenTo(JsonUtils.getStringOrNull(settings, "PageSwitchThenTo"));
            // Free text and required are read only from this nested object, so an alternative
            // without it is neither free text nor required.
            JSONObject freeText = settings.optJSONObject("FreeTextItem");

            if (freeText != null)
            {
                setFreeText(freeText.optBoolean("Freetext", false));
                setRequired(freeText.optBoolean("Required", false));
            }
            setComment(settings.optBoolean("IsComment", false));
            setHpsExtraAlternative(settings.optBoolean("HpsExtraAlternative", false));
            // The JSON key is spelled IsHorisontalAlternative, and this spelling must match the
            // incoming data.
            setHorizontalAlternative(settings.optBoolean("IsHorisontalAlternative", false));
        }
    }

    public void setActive(boolean active) { this.active = active; }

    public String getId()
    {
        return id;
    }

    public String getPageSwitchGoTo()
    {
        return pageSwitchGoTo;
    }

    public String getPageSwitchThenTo()
    {
        return pageSwitchThenTo;
    }

    public void setPageSwitchThenTo(String pageSwitchThenTo)
    {
        this.pageSwitchThenTo = pageSwitchThenTo;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public boolean isActive() { return active; }

    public void setRequired(boolean required)
    {
        this.required = required;
    }

    public boolean isComment()
    {
        return isComment;
    }

    public boolean isFreeText()
    {
        return freeText;
    }

    public boolean isHorizontalAlternative()
    {
        return horizontalAlternative;
    }

    public boolean isHpsExtraAlternative()
    {
        return hpsExtraAlternative;
    }

    public boolean isRequired()
    {
        return required;
    }

    public void setSortOrder(int sortOrder)
    {
        this.sortOrder = sortOrder;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public void setComment(boolean isComment)
    {
        this.isComment = isComment;
    }

    public void setFreeText(boolean freeText)
    {
        this.freeText = freeText;
    }

    public void setHorizontalAlternative(boolean horizontalAlternative)
    {
        this.horizontalAlternative = horizontalAlternative;
    }

    public void setHpsExtraAlternative(boolean hpsExtraAlternative)
    {
        this.hpsExtraAlternative = hpsExtraAlternative;
    }

    public void setPageSwitchGoTo(String pageSwitchGoTo)
    {
        this.pageSwitchGoTo = pageSwitchGoTo;
    }
}
