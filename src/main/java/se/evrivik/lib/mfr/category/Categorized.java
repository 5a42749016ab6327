package se.evrivik.lib.mfr.category;

/**
 * Implemented by items that can be refered to by using a category.
 */
public interface Categorized {
  /**
   * Compared by CategoryFilter against Category.getName, including descendants of the queried
   * category.
   */
  String getCategoryName();
}
