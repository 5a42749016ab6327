/*
 * Binds the loaded contact items into CategoryContentsFragment and then calls updateEmptyState
 * with 4.
 */
package se.evrivik.lib.mfr.category;

import java.util.List;

import se.evrivik.lib.common.net.ResultCallback;
import se.evrivik.lib.mfr.contacts.ContactItem;

class EventLoadCallback extends ResultCallback<ContactItem> {

  final CategoryContentsFragment owner;

  EventLoadCallback(final CategoryContentsFragment owner) {
    this.owner = owner;
  }

  @Override
  public void onLoaded(final List<ContactItem> result) {

    owner.bindContacts(result);
    owner.updateEmptyState(4);
  }
}
