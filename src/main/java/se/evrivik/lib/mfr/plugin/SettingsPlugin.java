/*
 * Settings plugin that opens SettingsFragment and reads one option from its JSON parameters:
 * whether contact information is shown, which defaults to true.
 */
package se.evrivik.lib.mfr.plugin;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.messenger.SettingsFragment;

public class SettingsPlugin extends InternalPlugin{

	private boolean showContactInfo;

	public boolean isShowContactInfo() {
		return showContactInfo;
	}

	public SettingsPlugin() {
	}


	@Override
	public SettingsFragment createFragment() {
		return new SettingsFragment();
	}

	@Override
	public void setParams(String params) {
		super.setParams(params);

		// Reset before each parse. A show_contact_info of 0 hides contact info and any other
		// integer shows it; a string that fails to parse leaves it true.
		showContactInfo = true;
		if (!TextUtils.isEmpty(params)) {
			try {
				JSONObject json = new JSONObject(params);
				if(json.has("show_contact_info")) {
					showContactInfo = json.getInt("show_contact_info") != 0;
				}
			} catch (Exception ex) {
				Logger.error("Plugin " + getId() + " could not parse parameters: " + params, ex);
			}
		}
	}

	public SettingsPlugin(JSONObject pluginData, Uri customImageUri) throws JSONException {
		super(pluginData, customImageUri);
	}
}
