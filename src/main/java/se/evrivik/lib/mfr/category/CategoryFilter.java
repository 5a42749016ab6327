/*
 * Filters Categorized items down to those in a chosen category or in any category beneath it.
 * update records the query and caches the chosen category's children. accept passes every item
 * when there is no query, and otherwise passes an item whose category equals the query or is found
 * anywhere under the cached children.
 */
package se.evrivik.lib.mfr.category;

import java.util.List;

public class CategoryFilter<T extends Categorized> extends lib.common.util.core.Filter<T> {

  private String query;

  private List<Category> categories;

  public void setQuery(final String query) {
    this.query = query;
  }

  public void update(final String categoryName, final List<Category> categoryList) {

    setQuery(categoryName);

    Category category = findCategory(categoryList, categoryName);

    // When the name is not found in the tree, only items whose category name equals the query
    // itself pass.
    if (category == null) {
      categories = null;
    } else {
      categories = category.getChildren();
    }
  }

  @Override
  public boolean accept(final T data) {

    // A null query accepts every item.
    if ((query == null) || query.equals(data.getCategoryName())) {
      return true;
    }

    if (categories == null) {
      return false;
    }

    return findCategory(categories, data.getCategoryName()) != null;
  }

  /**
   * This search recurses into every child without a leaf check; for a leaf the loop over its empty
   * children simply returns null.
   */
  private static Category findCategory(final List<Category> categories, final String categoryName) {

    for (final Category category : categories) {
      if (category.getName().equals(categoryName)) {
        return category;
      }
      final Category child = findCategory(category.getChildren(), categoryName);

      if (child != null) {
        return child;
      }
    }
    return null;
  }
}
