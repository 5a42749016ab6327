/*
 * Handles taps in the category list: a category with no children is passed to openCategory, while
 * a parent's name is pushed onto the fragment's stack and its children are shown, so goBack can
 * later return one level.
 */
package se.evrivik.lib.mfr.category;

import android.view.View;
import android.widget.AdapterView;

class CategoryClickListener implements AdapterView.OnItemClickListener {

  final CategoriesFragment owner;

  CategoryClickListener(final CategoriesFragment owner) {
    this.owner = owner;
  }

  @Override
  public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

    final Category category = owner.adapter.getItem(position);

    if (category.isLeaf()) {
      owner.openCategory(category);
    } else {
      // The push comes before showCategory so that the host is told a Back target exists.
      owner.categoryStack.push(category.getName());
      owner.showCategory(category);
    }
  }
}
