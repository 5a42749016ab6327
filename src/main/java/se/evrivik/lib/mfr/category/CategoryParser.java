/*
 * A list parser whose items are Category objects, each built from one JSON object;
 * Category.getStore creates it with the id "categories".
 */
package se.evrivik.lib.mfr.category;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.json.JsonListFactory;

final class CategoryParser extends JsonListFactory<Category> {

  CategoryParser(String id) {
    super(id);
  }

  @Override
  public Category parseItem(JSONObject obj) throws JSONException {
    return new Category(obj);
  }


}
