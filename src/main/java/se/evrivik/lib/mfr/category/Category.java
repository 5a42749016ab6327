/*
 * Builds a Category tree from JSON shaped as a "Category" object holding id, name and label, plus
 * an optional "children" array whose elements are parsed recursively the same way. getStore
 * supplies the shared list parser that DataProvider uses to turn a response into Category objects.
 */
package se.evrivik.lib.mfr.category;

import static se.evrivik.lib.common.JsonUtils.getStringOrNull;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.common.net.Identifiable;
import se.evrivik.lib.common.json.JsonDataFactory;

/**
 * Provides information about a category.
 */
public class Category implements Identifiable<Category> {

  /**
   * Created lazily in getStore and shared by every caller; it reads the list under the id
   * "categories".
   */
  private static JsonDataFactory<Category> store;

  private final ArrayList<Category> children;

  private String id;

  private String label;

  private String name;

  public Category(final JSONObject json) throws JSONException {
    children = new ArrayList<>();

    JSONObject category = json.getJSONObject("Category");

    setId(getStringOrNull(category, "id"));
    setName(getStringOrNull(category, "name"));
    setLabel(getStringOrNull(category, "label"));

    // optJSONArray returns null when "children" is absent; that category is then a leaf, and only
    // a warning is logged.
    JSONArray categoryChildren = json.optJSONArray("children");

    if (categoryChildren == null) {
      Logger.warn("Missing JSON array 'children' for category: " + name);
    } else {
      for (int i = 0; i < categoryChildren.length(); i++) {
        // Each child is parsed recursively; a JSONException in any descendant propagates and
        // aborts the whole parse.
        children.add(new Category(categoryChildren.getJSONObject(i)));
      }
    }
  }

  public String getLabel() {
    return label;
  }
  public String getName() {
    return name;
  }
  public ArrayList<Category> getChildren() {
    return children;
  }
  public boolean isLeaf() {
    return children.isEmpty();
  }
  @Override
  public String getId() {
    return id;
  }

  @Override
  public void copyFrom(final Category source) {

    setId(source.getId());
    setName(source.getName());
    setLabel(source.getLabel());

    // Children are replaced by the very Category objects the source holds, so after the copy both
    // nodes share the same child instances.
    children.clear();
    children.addAll(source.getChildren());
  }

  public static JsonDataFactory<Category> getStore() {

    if (store == null) {
      store = new CategoryParser("categories");
    }
    return store;
  }

  public void setId(final String id) {
    this.id = id;
  }

  public void setLabel(final String label) {
    this.label = label;
  }

  public void setName(final String name) {
    this.name = name;
  }
}
