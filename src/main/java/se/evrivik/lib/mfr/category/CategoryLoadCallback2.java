package se.evrivik.lib.mfr.category;

import java.util.List;

import se.evrivik.lib.common.net.ResultCallback;

class CategoryLoadCallback2 extends ResultCallback<Category> {

    final CategoryMapFragment.CategoryTask task;

    CategoryLoadCallback2(CategoryMapFragment.CategoryTask task) {
        this.task = task;
    }

    @Override
    public void onLoaded(List<Category> categories) {
        task.categoryHolder.setCategories(categories);
        task.complete();
    }
}
