package se.evrivik.lib.mfr.contacts;

import android.net.Uri;
import android.text.TextUtils;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.JsonUtils;
import se.evrivik.lib.common.json.JsonDataFactory;
import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.common.net.BitmapLoader;
import se.evrivik.lib.common.net.Identifiable;
import se.evrivik.lib.mfr.category.Categorized;

/**
 * A contact person: name, title, phone hours, phone number, e-mail address and image, filed under a category.
 */
public class ContactItem implements Identifiable<ContactItem>, Categorized
{
    /** Size in pixels the contact image is decoded to. */
    private static final int IMAGE_SIZE = 256;

    /** The optional fields of a contact. */
    public enum ContactField
    {
        TITLE, PHONE_HOURS, PHONE, EMAIL, IMAGE
    }

    /** The ways a contact can be reached. */
    public enum ContactMethod
    {
        PHONE
                {
                    @Override
                    public Uri toUri (final String value)
                    {
                        return Uri.parse ("tel:" + value);
                    }
                },
        EMAIL
                {
                    @Override
                    public Uri toUri (final String value)
                    {
                        return Uri.parse ("mailto:" + value);
                    }
                };

        /**
         * Builds the URI that starts this contact method.
         *
         * @param value Phone number or e-mail address.
         */
        public abstract Uri toUri (final String value);
    }

    private String id;
    private String name;
    private String title;
    private String phoneHours;
    private String phone;
    private String email;
    private String categoryName;
    private String categoryLabel;
    private Uri    imageUri;
    private BitmapLoader imageLoader;

    /**
     * Parses a contact from its JSON form.
     *
     * @param json      Object holding "Contact" and "Category".
     * @param serverUri The server URI that relative image paths are resolved against.
     */
    public ContactItem (final JSONObject json, final Uri serverUri) throws JSONException
    {
        final JSONObject contact = json.getJSONObject ("Contact");

        id = JsonUtils.getStringOrNull (contact, "id");
        name = JsonUtils.getStringOrNull (contact, "name");
        title = JsonUtils.getStringOrNull (contact, "title");
        phoneHours = JsonUtils.getStringOrNull (contact, "phone_hours");
        phone = JsonUtils.getStringOrNull (contact, "phone");
        email = JsonUtils.getStringOrNull (contact, "email");
        imageUri = resolveImage (serverUri, JsonUtils.getStringOrNull (contact, "image"));

        final JSONObject category = json.optJSONObject ("Category");

        if (category != null)
        {
            categoryName = JsonUtils.getStringOrNull (category, "name");
            categoryLabel = JsonUtils.getStringOrNull (category, "label");
        }
    }

    private static Uri resolveImage (final Uri serverUri, final String image)
    {
        if (TextUtils.isEmpty (image))
        {
            return null;
        }

        try
        {
            String base = String.valueOf (serverUri);

            if (!base.endsWith ("/"))
            {
                base += "/";
            }
            return Uri.parse (URI.create (base).resolve (image).toString ());
        }
        catch (final IllegalArgumentException e)
        {
            Logger.warn ("Invalid contact image URL: " + image, e);
            return null;
        }
    }

    /**
     * Creates the parser for a list of contacts, {"contacts": [...]}.
     *
     * @param serverUri The server URI that relative image paths are resolved against.
     */
    public static JsonDataFactory<ContactItem> createParser (final Uri serverUri)
    {
        return new ContactJsonParser ("contacts", serverUri);
    }

    @Override
    public String getId ()
    {
        return id;
    }

    public String getName ()
    {
        return name;
    }

    public String getTitle ()
    {
        return title;
    }

    public String getPhoneHours ()
    {
        return phoneHours;
    }

    @Override
    public String getCategoryName ()
    {
        return categoryName;
    }

    public String getCategoryLabel ()
    {
        return categoryLabel;
    }

    /**
     * Returns true if the contact has a value for the field.
     */
    public boolean hasField (final ContactField field)
    {
        switch (field)
        {
            case TITLE:
                return !TextUtils.isEmpty (title);
            case PHONE_HOURS:
                return !TextUtils.isEmpty (phoneHours);
            case PHONE:
                return !TextUtils.isEmpty (phone);
            case EMAIL:
                return !TextUtils.isEmpty (email);
            case IMAGE:
                return imageUri != null;
        }
        return false;
    }

    /**
     * Returns true if the contact can be reached by the method.
     */
    public boolean hasContactMethod (final ContactMethod method)
    {
        return !TextUtils.isEmpty (getValue (method));
    }

    /**
     * Returns the number of ways the contact can be reached.
     */
    public int getContactMethodCount ()
    {
        int count = 0;

        for (ContactMethod method : ContactMethod.values ())
        {
            if (hasContactMethod (method))
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the phone number or e-mail address of the contact.
     */
    public String getValue (final ContactMethod method)
    {
        switch (method)
        {
            case PHONE:
                return phone;
            case EMAIL:
                return email;
        }
        return null;
    }

    /**
     * Returns the phone number or e-mail address as shown to the user.
     */
    public String getDisplayValue (final ContactMethod method)
    {
        final String value = getValue (method);

        return (value == null) ? null : value.trim ();
    }

    /**
     * Returns the loader of the contact image, or null if the contact has none.
     */
    public BitmapLoader getImage ()
    {
        if (imageLoader == null && imageUri != null)
        {
            imageLoader = new BitmapLoader (imageUri, IMAGE_SIZE, IMAGE_SIZE);
        }
        return imageLoader;
    }

    @Override
    public void copyFrom (final ContactItem source)
    {
        id = source.id;
        name = source.name;
        title = source.title;
        phoneHours = source.phoneHours;
        phone = source.phone;
        email = source.email;
        categoryName = source.categoryName;
        categoryLabel = source.categoryLabel;

        if (imageUri == null ? source.imageUri != null : !imageUri.equals (source.imageUri))
        {
            imageUri = source.imageUri;
            imageLoader = source.imageLoader;
        }
    }
}
