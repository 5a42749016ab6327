/*
 * Holds one information item parsed from JSON. The id, title and text come from a required
 * "Information" object, and the category name and label from an optional "Category" object.
 * getParser builds one shared InformationParser on first use, which turns a JSON array into these
 * items, and copyFrom refreshes an item from another.
 */
package se.evrivik.lib.mfr.category;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.JsonUtils;
import se.evrivik.lib.common.net.Identifiable;
import se.evrivik.lib.common.json.JsonDataFactory;

/**
 * Category/Information database item holder.
 *
 */
public class Information implements Identifiable<Information>, Categorized {

    /** Reused parser for all instances of JSONObject array sources. */
    private static JsonDataFactory<Information> parser;

    private String id;
    private String categoryName;
    private String categoryLabel;
    private String title;
    private String text;

    /**
     * getJSONObject throws JSONException when "Information" is missing, while a missing "Category"
     * only leaves the category fields unset.
     */
    public Information(JSONObject source) throws JSONException {
        final JSONObject info = source.getJSONObject("Information");
        setId(JsonUtils.getStringOrNull(info, "id"));
        setTitle(JsonUtils.getStringOrNull(info, "title"));
        setText(JsonUtils.getStringOrNull(info, "text"));

        final JSONObject category = source.optJSONObject("Category");
        if (category != null) {
            setCategoryName(JsonUtils.getStringOrNull(category, "name"));
            setCategoryLabel(JsonUtils.getStringOrNull(category, "label"));
        }
    }

    /**
     * Copies the id, category name, title and text from the given item.
     */
    @Override
    public void copyFrom(Information toCopy) {
        setId(toCopy.getId());
        setCategoryName(toCopy.getCategoryName());
        setTitle(toCopy.getTitle());
        setText(toCopy.getText());
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * Creates a parser instance used to parse JSONArray instance containing Information instances
     * to a list object.
     *
     */
    public static JsonDataFactory<Information> getParser() {
        // Created on the first call and reused afterwards; the list name it is given is
        // "information".
        if (parser == null) {
            parser = new InformationParser("information");
        }

        return parser;
    }

    @Override
    public String getCategoryName() {
        return categoryName;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setCategoryLabel(String categoryLabel) {
        this.categoryLabel = categoryLabel;
    }
}
