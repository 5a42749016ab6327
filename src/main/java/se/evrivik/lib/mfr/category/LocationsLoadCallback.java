/*
 * Binds the loaded locations into CategoryContentsFragment and then calls updateEmptyState with 8.
 */
package se.evrivik.lib.mfr.category;

import java.util.List;

import se.evrivik.lib.common.net.ResultCallback;

class LocationsLoadCallback extends ResultCallback<Location> {

  final CategoryContentsFragment owner;

  LocationsLoadCallback(final CategoryContentsFragment owner) {
    this.owner = owner;
  }

  @Override
  public void onLoaded(final List<Location> result) {

    owner.bindLocations(result);
    owner.updateEmptyState(8);
  }
}
