package se.evrivik.lib.mfr.contacts;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import se.evrivik.lib.common.net.BitmapLoader;
import se.evrivik.lib.messenger.DrawableIds;
import se.evrivik.lib.messenger.MfrViewIds;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.mfr.contacts.ContactItem.ContactField;
import se.evrivik.lib.mfr.contacts.ContactItem.ContactMethod;

/**
 * Specialized adapter for displaying a contact item.
 */
public class ContactListAdapter extends ArrayAdapter<ContactItem>
{
    private final BitmapLoader.LoaderObserver imageCallback;
    /**
     * INVISIBLE keeps the space of an empty field, so rows stay aligned. GONE would collapse it.
     */
    private       int                         emptyVisibility = View.INVISIBLE;

    /**
     * Constructs a new instance.
     *
     * @param context       Context of the application.
     * @param resId         The resource ID for a layout file containing a TextView to use when instantiating views.
     * @param imageCallback Callback used when a contact's image is loaded.
     */
    public ContactListAdapter (final Context context, final int resId, final BitmapLoader.LoaderObserver imageCallback)
    {
        // ArrayAdapter fills MfrViewIds.name itself. getView then overwrites it through bindText.
        super (context, resId, MfrViewIds.name);
        this.imageCallback = imageCallback;
    }

    /**
     * Sets what visibility to apply to an empty field.
     *
     * @param emptyVisibility Field visibility.
     */
    public void setEmptyVisibility (int emptyVisibility)
    {
        this.emptyVisibility = emptyVisibility;
    }

    @Override
    public View getView (final int position, final View convertView, final ViewGroup parent)
    {
        // The view may be recycled from another contact. Every field below must therefore set its
        // own visibility and text, or it shows the previous contact's values.
        final View view = super.getView (position, convertView, parent);

        // get contact
        final ContactItem item = getItem (position);

        // update name
        bindText ((TextView) view.findViewById (MfrViewIds.name), item.getName ());

        // update title
        final TextView titleView = view.findViewById (MfrViewIds.title);
        if (titleView != null)
        {
            if (item.hasField (ContactField.TITLE))
            {
                bindText (titleView, item.getTitle ());
            }
            else
            {
                // A field the contact lacks always collapses. A field that is present but empty
                // uses emptyVisibility through bindText instead.
                titleView.setVisibility (View.GONE);
            }
        }

        // update phone hours
        final TextView phoneHoursView = view.findViewById (MfrViewIds.phone_hours);
        if (phoneHoursView != null)
        {
            if (item.hasField (ContactField.PHONE_HOURS))
            {
                final String hours  = item.getPhoneHours ();
                // Empty or null hours skip the format, so bindText hides the view instead of
                // showing the format around a blank.
                final String format = !TextUtils.isEmpty (hours) ? getContext ().getString (R.string.mfr_contacts_phone_hours_fmt, hours) : hours;

                bindText (phoneHoursView, format);
            }
            else
            {
                phoneHoursView.setVisibility (View.GONE);
            }
        }

        TextView methodView = null;

        // update email and phone with icons
        for (ContactMethod contactMethod : ContactMethod.values ())
        {
            final View     iconView;
            final boolean  fieldExists;

            switch (contactMethod)
            {
                case PHONE:
                    methodView = view.findViewById (MfrViewIds.phone_method);
                    iconView   = view.findViewById (MfrViewIds.phone_icon);
                    fieldExists = item.hasField (ContactField.PHONE);
                    break;

                case EMAIL:
                    methodView = view.findViewById (MfrViewIds.email_method);
                    iconView   = view.findViewById (MfrViewIds.email_icon);
                    fieldExists = item.hasField (ContactField.EMAIL);
                    break;

                default:
                    iconView    = null;
                    fieldExists = false;
            }

            // The icon follows its text view. It stays GONE when there is no text view, otherwise
            // it copies whatever visibility the text view ended up with.
            int visibility = View.GONE;

            if (methodView != null)
            {
                if (fieldExists)
                {
                    // The field exists but the contact has no value for it. Null makes bindText
                    // apply emptyVisibility.
                    final String value = item.hasContactMethod (contactMethod) ? item.getDisplayValue (contactMethod) : null;

                    bindText (methodView, value);
                }
                else
                {
                    methodView.setVisibility (visibility);
                }

                visibility = methodView.getVisibility ();
            }

            if (iconView != null)
            {
                iconView.setVisibility (visibility);
            }
        }

        // update thumb image
        final ImageView imageView = view.findViewById (MfrViewIds.image);

        if (imageView != null)
        {
            final BitmapLoader loader = item.getImage ();

            final BitmapLoader.ImageOptions options = new BitmapLoader.ImageOptions ();

            // The placeholder is shown when the contact has no image.
            options.setEmptyResId (DrawableIds.mfr_no_image);

            // imageCallback hears when this loader updates. ContactImageListener then redraws the
            // visible rows that use it.
            BitmapLoader.display (loader, imageView, options, imageCallback);
        }

        return view;
    }


    /**
     * Populates a text view with a string.
     *
     * @param textView View that should be set to the string value.
     * @param value    String to be displayed in the view, or null/empty to hide it.
     */
    private void bindText (final TextView textView, final String value)
    {
        if (textView != null)
        {
            if (TextUtils.isEmpty (value))
            {
                textView.setVisibility (emptyVisibility);
                // The text is cleared too, so a recycled view does not keep the old text while
                // visible or invisible.
                textView.setText ("");
            }
            else
            {
                textView.setVisibility (View.VISIBLE);
                textView.setText (value);
            }
        }
    }
}
