/*
 * Receives the loaded categories for a CategoryTask, stores them in the task's holder, then
 * completes the task so the waiting map update can run.
 */
package se.evrivik.lib.mfr.category;

import java.util.List;

import se.evrivik.lib.common.net.ResultCallback;

class CategoryTaskLoadCallback extends ResultCallback<Category> {

    final CategoryMapFragment.CategoryTask task;

    CategoryTaskLoadCallback(CategoryMapFragment.CategoryTask task) {
        this.task = task;
    }

    @Override
    public void onLoaded(List<Category> categories) {
        task.categoryHolder.setCategories(categories);
        task.complete();
    }
}
