/*
 * Category action plugin that adds a "confirm_call" flag and creates a ContactsFragment.
 */
package se.evrivik.lib.mfr.plugin;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.mfr.contacts.ContactsFragment;

public class ContactsPlugin extends CategoryActionPlugin {
    private boolean confirmCall;
    public boolean isConfirmCall() {
        return confirmCall;
    }

    @Override
    public void setParams(String value) {
        super.setParams(value);
        // Defaults to true. "confirm_call": 0 turns it off, and any nonzero number keeps it on. A
        // value getInt cannot read is logged and leaves it true.
        confirmCall = true;

        if (!TextUtils.isEmpty(value)) {
            try {
                JSONObject o = new JSONObject(value);
                if (o.has("confirm_call")) {
                    confirmCall = o.getInt("confirm_call") != 0;
                }
            } catch (Exception e) {
                Logger.error("Plugin " + getId() + " could not parse parameters: " + value, e);
            }
        }
    }

    public ContactsPlugin() {
    }

    public ContactsPlugin(JSONObject json, Uri jsonPath) throws JSONException {
        super(json, jsonPath);
    }

    @Override
    public ContactsFragment createFragment() {
        return new ContactsFragment();
    }
}
