/*
 * Receives the categories from the provider, switches the empty-view text from loading to none,
 * and hands the list to showCategories, which picks the level to display.
 */
package se.evrivik.lib.mfr.category;

import java.util.List;

import se.evrivik.lib.common.net.ResultCallback;
import se.evrivik.lib.messenger.R;

class CategoryLoadCallback extends ResultCallback<Category> {

  final CategoriesFragment owner;

  CategoryLoadCallback(final CategoriesFragment owner) {
    this.owner = owner;
  }

  @Override
  public void onLoaded(final List<Category> result) {

    owner.emptyView.setText(R.string.categories_none);

    owner.showCategories(result);
  }
}
