/*
 * Binds the loaded opening hours as the business-hours section of CategoryContentsFragment and
 * then calls updateEmptyState with 2.
 */
package se.evrivik.lib.mfr.category;

import java.util.List;

import se.evrivik.lib.common.net.ResultCallback;
import se.evrivik.lib.mfr.businesshours.OpeningHour;

class ItemTypeLoadCallback extends ResultCallback<OpeningHour> {

  final CategoryContentsFragment owner;

  ItemTypeLoadCallback(final CategoryContentsFragment owner) {
    this.owner = owner;
  }

  @Override
  public void onLoaded(final List<OpeningHour> result) {
    owner.bindBusinessHours(result);
    owner.updateEmptyState(2);
  }
}
