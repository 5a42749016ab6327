/*
 * On a tap on a contact row, shows the selection dialog when the item has more than one contact
 * method, or when calls need confirmation and the item has a phone number. Otherwise it acts at
 * once on each method the item has.
 */
package se.evrivik.lib.mfr.category;

import android.view.View;
import android.widget.AdapterView;

import se.evrivik.lib.mfr.contacts.ContactDialogFragment;
import se.evrivik.lib.mfr.contacts.ContactItem;
import se.evrivik.lib.mfr.contacts.ContactMethodClickListener;

class EventClickListener implements AdapterView.OnItemClickListener {

  final CategoryContentsFragment owner;

  EventClickListener(final CategoryContentsFragment owner) {
    this.owner = owner;
  }

  @Override
  public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

    final ContactItem item = owner.contactsAdapter.getItem(position);

    if ((item.getContactMethodCount() > 1)
      || (owner.confirmCall && item.hasContactMethod(ContactItem.ContactMethod.PHONE))) {
      ContactDialogFragment.showDialog(item, owner.getActivity().getSupportFragmentManager());
    } else {
      // Reached only when the count is at most one and no phone confirmation applies.
      for (final ContactItem.ContactMethod method : ContactItem.ContactMethod.values()) {
        if (item.hasContactMethod(method)) {
          final ContactMethodClickListener listener =
            new ContactMethodClickListener(item.getName(), method, item.getValue(method));

          // The listener is driven directly, so there is no dialog to pass, and 0 stands in as the
          // index.
          listener.onClick(null, 0);
        }
      }
    }
  }
}
