/*
 * When a bitmap loader reports an update, refreshes only the contact rows whose image is that same
 * loader object, compared by reference. Updates are ignored while the fragment is not attached.
 */
package se.evrivik.lib.mfr.category;

import se.evrivik.lib.common.net.BitmapLoader;
import se.evrivik.lib.mfr.contacts.ContactItem;

class ChangeListener implements BitmapLoader.LoaderObserver {

  final CategoryContentsFragment owner;

  ChangeListener(final CategoryContentsFragment owner) {
    this.owner = owner;
  }

  @Override
  public void onLoaderUpdate(final BitmapLoader loader) {

    // A fragment that is not added may have no list views to refresh.
    if (!owner.isAdded()) {
      return;
    }

    for (int count = 0; count < owner.contactsAdapter.getCount(); count++) {
      final ContactItem item = owner.contactsAdapter.getItem(count);

      if (loader == item.getImage()) {
        owner.contactsListView.refreshItem(count, owner.contactsList, owner.contactsAdapter);
      }
    }
  }
}
