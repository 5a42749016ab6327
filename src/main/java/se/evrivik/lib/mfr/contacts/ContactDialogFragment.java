/*
 * Shows a dialog that lets the user reach a contact by phone or email, with all data passed
 * through the fragment's argument Bundle. showDialog writes the contact name and each method value
 * the item has, and onCreateDialog reads them back under the same keys. With both email and phone
 * it shows a two-item list whose clicks ContactDialogClickListener maps by index. With one method
 * it shows a single positive button that launches that method, and with neither it shows only the
 * title and the cancel button.
 */
package se.evrivik.lib.mfr.contacts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import se.evrivik.lib.messenger.ChoiceItem;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.messenger.DrawableIds;
import se.evrivik.lib.messenger.IconArrayAdapter;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.mfr.contacts.ContactItem.ContactMethod;

/**
 * Dialog for selecting the contact method for a contact.
 */
public class ContactDialogFragment extends DialogFragment
{
    private Dialog         dialog;
    /**
     * contactName, emailAddress and phoneNumber are package-visible so ContactDialogClickListener
     * can read them when a list item is picked; they are filled in onCreateDialog before that
     * listener is attached.
     */
    String                 contactName;
    String                 emailAddress;
    String                 phoneNumber;

    /**
     * Creates a key used to store contact methods in a Bundle.
     *
     * @param method Contact method that key should be created for.
     *
     * @return Key name as String.
     */
    public static String contactMethodKey (final ContactMethod method)
    {
        // The enum constant's name is appended, so EMAIL yields a key ending in
        // ".contactMethod.EMAIL"; showDialog and onCreateDialog both build keys here, which keeps
        // writer and reader in step.
        return "se.evrivik.lib.mfr.ContactsFragment.contactMethod." + method.name ();
    }

    @Override
    public Dialog onCreateDialog (final Bundle bundle)
    {
        // Use the Builder class for convenient dialog construction
        contactName = getArguments ().getString ("se.evrivik.lib.mfr.ContactsFragment.contactName");

        final AlertDialog.Builder builder = new AlertDialog.Builder (getActivity ())
                .setNegativeButton (getResources ().getString (R.string.cancel_button_label), null)
                .setCancelable (true);

        emailAddress = getArguments ().getString (contactMethodKey (ContactMethod.EMAIL));
        phoneNumber  = getArguments ().getString (contactMethodKey (ContactMethod.PHONE));

        // TextUtils.isEmpty treats null and "" alike, so a method that showDialog left out of the
        // Bundle (getString returns null) counts as absent, just as an empty value does.
        final boolean hasEmail = !TextUtils.isEmpty (emailAddress);
        final boolean hasPhone = !TextUtils.isEmpty (phoneNumber);

        if (hasEmail && hasPhone)
        {
            // both phone and email exists, show choice dialog.
            builder.setTitle (getString (R.string.mfr_contacts_dialog_title_fmt, contactName ));

            // construct dialog items
            final ChoiceItem[] iconItems = new ChoiceItem[]
                    {
                            new IconArrayAdapter.IconItem (getResources ().getString (R.string.mfr_contacts_phone_button_label), DrawableIds.mfr_contact_phone_black),
                            new IconArrayAdapter.IconItem (getResources ().getString (R.string.mfr_contacts_email_button_label), DrawableIds.mfr_contact_email_black)
                    };
            // create dialog
            final IconArrayAdapter<ChoiceItem> iconArrayAdapter = new IconArrayAdapter<> (getContext (),
                                                                                          android.R.layout.simple_list_item_1,
                                                                                          android.R.id.text1,
                                                                                          R.dimen.mfr_contacts_dialog_item_icon_padding,
                                                                                          iconItems);

            // ContactDialogClickListener treats index 0 as phone and any other index as email, so
            // the order of iconItems above must stay phone first, then email.
            builder.setAdapter (iconArrayAdapter, new ContactDialogClickListener (this));

            dialog = builder.create ();
        }
        else
        {
            // only email or phone exists, launch directly.
            final String                     contactMethodLabel;
            final ContactMethodClickListener clickListener;

            if (hasEmail)
            {
                contactMethodLabel        = getResources ().getString (R.string.mfr_contacts_email_button_label);
                // The listener is used directly as the positive button's handler, so one tap
                // starts the email action without a list.
                clickListener             = new ContactMethodClickListener (contactName, ContactMethod.EMAIL, emailAddress);
            }
            else if (hasPhone)
            {
                contactMethodLabel        = getResources ().getString (R.string.mfr_contacts_phone_button_label);
                clickListener             = new ContactMethodClickListener (contactName, ContactMethod.PHONE, phoneNumber);
            }
            else
            {
                // Neither method is present: no positive button is added, leaving the title and
                // the cancel button.
                contactMethodLabel        = null;
                clickListener             = null;
            }

            // This title format is applied even when no method exists, not only for a single one.
            builder.setTitle (getString (R.string.mfr_contacts_dialog_title_single_fmt, contactName));

            if (contactMethodLabel != null)
            {
                builder.setPositiveButton (contactMethodLabel, clickListener);
            }

            dialog = builder.create ();
        }

        // Create the AlertDialog object and return it
        return dialog;
    }


    /**
     * Invokes a new ContactDialogFragment with given parameters.
     *
     * @param item            Contact containing contact information.
     * @param fragmentManager FragmentManager that should display the dialog.
     */
    public static void showDialog (final ContactItem item,
                                   final FragmentManager fragmentManager)
    {
        final Bundle bundle = new Bundle ();
        // This literal key must match the one read in onCreateDialog.
        bundle.putString ("se.evrivik.lib.mfr.ContactsFragment.contactName", item.getName ());

        for (ContactMethod contactMethod : ContactMethod.values ())
        {
            // Only methods the item has are stored; the others are left out of the Bundle.
            if (item.hasContactMethod (contactMethod))
            {
                bundle.putString (contactMethodKey (contactMethod), item.getValue (contactMethod));
            }
        }

        final ContactDialogFragment contactDialogFragment = new ContactDialogFragment ();

        contactDialogFragment.setArguments (bundle);
        // The fragment is shown under the tag "ContactDialog" in the given manager.
        contactDialogFragment.show (fragmentManager, "ContactDialog");
    }
}
