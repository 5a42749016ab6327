/*
 * Binds the loaded Information items into CategoryContentsFragment and then calls updateEmptyState
 * with 1.
 */
package se.evrivik.lib.mfr.category;

import java.util.List;

import se.evrivik.lib.common.net.ResultCallback;

class ItemsLoadCallback extends ResultCallback<Information> {

  final CategoryContentsFragment owner;

  ItemsLoadCallback(final CategoryContentsFragment owner) {
    this.owner = owner;
  }

  @Override
  public void onLoaded(final List<Information> result) {
    owner.bindInformation(result);
    owner.updateEmptyState(1);
  }
}
