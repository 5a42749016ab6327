/*
 * Holds a send-message plugin's configuration parsed from a JSON parameter string. That covers
 * form hints, help text and when to show it, the enabled feedback methods with their labels and
 * required contact fields, a preselected feedback method, a post URL with extra parameters, and
 * field validations. setParams first resets the hints, help, post and feedback requirement
 * settings; a parse error keeps whatever was set before the failing key. Fragment type 2 gives the
 * settings fragment, and PendingCallbacks lets a caller register show and save callbacks before or
 * after the matching value is known.
 */
package se.evrivik.lib.mfr.plugin;

import android.net.Uri;
import android.text.TextUtils;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.JsonUtils;
import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.messenger.AppSettings;
import se.evrivik.lib.messenger.PluginFragment;
import se.evrivik.lib.messenger.SendMessageFragment;
import se.evrivik.lib.messenger.SendMessageSettingsFragment;

public class SendMessagePlugin extends InternalPlugin{

	private boolean withTitle;
	private ShowCondition showCondition;
	private boolean feedbackEveryTime;
	private AppSettings.FeedbackType feedbackMethod;
	private String hint;
	private String helpText;
	private String titleHint;
	private String postUrl;

	/**
	 * Sorted by key, so parameters come out in key order whatever the JSON order was; null when
	 * the post entry has no params.
	 */
	private TreeMap<String, String> postParams;

	/**
	 * Maps a field key to its validation value as text, sorted by key.
	 */
	private TreeMap<String, String> validations;

	/**
	 * The default map lists NONE, EMAIL, PHONE and MAIL; a parsed feedback_enabled array replaces
	 * it with only the listed methods, in listed order.
	 */
	private Map<AppSettings.FeedbackType, EnumSet<AppSettings.ContactField>> feedbackRequirements;
	/**
	 * Null until a feedback_enabled array is parsed; methods without a label get no entry.
	 */
	private Map<AppSettings.FeedbackType, String> feedbackLabels;

	/**
	 * A single instance per plugin, shared by every caller that registers or sets values.
	 */
	public final PendingCallbacks pendingCallbacks = new PendingCallbacks();

	public boolean isFeedbackEveryTime() {
		return feedbackEveryTime;
	}

	public AppSettings.FeedbackType getFeedbackMethod() {
		return feedbackMethod;
	}

	/**
	 * A fresh map on each call; MAIL requires name, address, zip code and city, and NONE requires
	 * nothing.
	 */
	private static EnumMap<AppSettings.FeedbackType, EnumSet<AppSettings.ContactField>> createDefaultFeedbackMap() {
		EnumMap<AppSettings.FeedbackType, EnumSet<AppSettings.ContactField>> defaults = new EnumMap<>(AppSettings.FeedbackType.class);
		defaults.put(AppSettings.FeedbackType.NONE, EnumSet.noneOf(AppSettings.ContactField.class));
		defaults.put(AppSettings.FeedbackType.EMAIL, EnumSet.of(AppSettings.ContactField.EMAIL));
		defaults.put(AppSettings.FeedbackType.PHONE, EnumSet.of(AppSettings.ContactField.PHONE));
		defaults.put(AppSettings.FeedbackType.MAIL, EnumSet.of(AppSettings.ContactField.NAME, AppSettings.ContactField.ADDRESS, AppSettings.ContactField.ZIPCODE, AppSettings.ContactField.CITY));
		return defaults;
	}

	public Map<AppSettings.FeedbackType, EnumSet<AppSettings.ContactField>> getFeedbackRequirements() {
		return feedbackRequirements;
	}

	public Map<AppSettings.FeedbackType, String> getFeedbackLabels() {
		return feedbackLabels;
	}

	public String getHelpText() {
		return helpText;
	}

	public String getHint() {
		return hint;
	}

	public Map<String, String> getPostParams() {
		return postParams;
	}

	public String getPostUrl() {
		return postUrl;
	}

	public ShowCondition getShowCondition() {
		return showCondition;
	}

	public String getTitleHint() {
		return titleHint;
	}

	public Map<String, String> getValidations() {
		return validations;
	}

	public boolean isWithTitle() {
		return withTitle;
	}

	@Override
	public SendMessageFragment createFragment() {
		return new SendMessageFragment();
	}

	@Override
	public PluginFragment<? extends Plugin> createFragmentOfType(int fragmentId) {
		switch (fragmentId) {
		case 2:
			return new SendMessageSettingsFragment();
		default:
			return super.createFragmentOfType(fragmentId);
		}
	}

	@Override
	public void setParams(String params) {
		super.setParams(params);

		// Defaults
		hint = null;
		titleHint = null;
		withTitle = false;
		helpText = null;
		showCondition = ShowCondition.ONCE_PER_INSTANCE;
		postUrl = null;
		postParams = null;
		feedbackRequirements = createDefaultFeedbackMap();
		feedbackMethod = AppSettings.FeedbackType.NONE;
		feedbackEveryTime = false;

		// A null or empty string keeps the defaults above.
		if (!TextUtils.isEmpty(params)) {
			try {
				JSONObject json = new JSONObject(params);
				hint = JsonUtils.getStringOrNull(json, "hint");
				titleHint = JsonUtils.getStringOrNull(json, "title_hint");
				// with_title is an integer flag: any non-zero value enables the title, and a
				// missing key counts as 0.
				withTitle = json.optInt("with_title", 0) != 0;

				// Help text and show condition
				if (json.has("help")) {
					JSONObject help = json.getJSONObject("help");
					helpText = JsonUtils.getStringOrNull(help, "text");
					String showCondition = JsonUtils.getStringOrNull(help, "show_when");
					if (showCondition != null) {
						// parse matches names ignoring case, so "once_per_type" gives
						// ONCE_PER_TYPE; an unknown name throws, which is caught below and stops
						// the remaining parsing.
						this.showCondition = ShowCondition.parse(showCondition);
					}
				}

				// Enabled feedback methods
				if (json.has("feedback_enabled")) {
					JSONArray feedbackEnabled = json.getJSONArray("feedback_enabled");
					Map<AppSettings.FeedbackType, EnumSet<AppSettings.ContactField>> feedbackRequirements = new LinkedHashMap<>();
					Map<AppSettings.FeedbackType, String> feedbackLabels = new LinkedHashMap<>();
					// The first listed method becomes the current feedback method unless
					// feedback_default overrides it. A repeated method overwrites its earlier
					// label and requirements but keeps its first position in the LinkedHashMap.
					for (int i = 0; i < feedbackEnabled.length(); ++i) {
						JSONObject methodInfo = feedbackEnabled.getJSONObject(i);
						AppSettings.FeedbackType method = AppSettings.FeedbackType.fromValue(methodInfo.getString("method"));

						if (i == 0) {
							feedbackMethod = method;
						}

						String label = JsonUtils.getStringOrNull(methodInfo, "label");
						if (label != null) {
							feedbackLabels.put(method, label);
						}

						JSONArray require = methodInfo.optJSONArray("require");
						EnumSet<AppSettings.ContactField> set = EnumSet.noneOf(AppSettings.ContactField.class);
						if (require != null) {
							for (int j = 0; j < require.length(); ++j) {
								// Each require entry maps by name to a contact field; a missing or
								// empty require array gives an empty set.
								set.add(AppSettings.ContactField.fromName(require.getString(j)));
							}
						}
						feedbackRequirements.put(method, set);
					}
					// The maps are assigned only after the whole array parses, so a failure inside
					// it keeps the previous maps.
					this.feedbackRequirements = feedbackRequirements;
					this.feedbackLabels = feedbackLabels;
				}

				// Pre-selected feedback method
				if (json.has("feedback_default")) {
					JSONObject methodInfo = json.getJSONObject("feedback_default");
					String method = JsonUtils.getStringOrNull(methodInfo, "method");
					if (method != null) {
						feedbackMethod = AppSettings.FeedbackType.fromValue(method);
						// every_time is read only when a method is given; any non-zero integer
						// sets it.
						if (methodInfo.has("every_time")) {
							feedbackEveryTime = methodInfo.getInt("every_time") != 0;
						}
					}
				}

				if (json.has("post")) {
					JSONObject postInfo = json.getJSONObject("post");
					postUrl = JsonUtils.getStringOrNull(postInfo, "url");
					if (postInfo.has("params")) {
						if (postParams == null) {
							postParams = new TreeMap<>();
						} else {
							postParams.clear();
						}
						postParams = new TreeMap<>();
						// Each value is stored as its toString text, so a number 5 becomes "5".
						JSONObject jsonParams = postInfo.getJSONObject("params");
						Iterator<?> keys = jsonParams.keys();
						while (keys.hasNext()) {
							String key = keys.next().toString();
							String value = jsonParams.get(key).toString();
							postParams.put(key, value);
						}
					}
				}

				if (json.has("validations")) {
					if (validations == null) {
						validations = new TreeMap<>();
					} else {
						validations.clear();
					}

					validations = new TreeMap<>();
					// This local shadows the field, which is why the loop writes through
					// this.validations.
					JSONObject validations = json.getJSONObject("validations");

					Iterator<?> keys = validations.keys();
					while (keys.hasNext()) {
						String key = keys.next().toString();
						String value = validations.get(key).toString();
						this.validations.put(key, value);
					}
				}

			} catch (Exception ex) {
				// Any exception is logged here, and the values parsed before it stay in place.
				Logger.error("Plugin " + getId() + " could not parse send message parameters: " + getParams(), ex);
			}
		}
	}

	public enum ShowCondition {
		NEVER, ONCE_PER_TYPE, ONCE_PER_INSTANCE, EACH_LAUNCH_PER_TYPE, EACH_LAUNCH_PER_INSTANCE, ALWAYS;

		/**
		 * Case-insensitive match against the constant names; no match throws
		 * IllegalArgumentException.
		 */
		static ShowCondition parse(String line) {
			for (ShowCondition tmp : values()) {
				if (tmp.name().equalsIgnoreCase(line)) {
					return tmp;
				}
			}
			throw new IllegalArgumentException("Unknown show condition: " + line);
		}
	}

	// Keeps a callback until its value is known, or calls it at once if the value is already set
	public static class PendingCallbacks {
		/**
		 * A null value means not yet known; once a value is stored, later callback registrations
		 * fire immediately.
		 */
		private Boolean showValue;
		private Boolean saveValue;
		private ShowCallback showCallback;
		private SaveCallback saveCallback;

		public interface SaveCallback {
			void onSave(boolean needsSaving);
		}

		public interface ShowCallback {
			void onShow(boolean showMessageForm);
		}

		/**
		 * Forgets both the value and the callback, so the next registration waits again.
		 */
		public void clearSaveCallback() {
			this.saveValue = null;
			this.saveCallback = null;
		}

		public void clearShowCallback() {
			this.showValue = null;
			this.showCallback = null;
		}

		/**
		 * Stores the value and notifies any waiting callback; the callback stays registered, so
		 * later values reach it too.
		 */
		public void setSaveValue(boolean needsSaving) {
			this.saveValue = needsSaving;
			if (saveCallback != null) {
				saveCallback.onSave(needsSaving);
			}
		}

		public void setShowValue(boolean showMessageForm) {
			this.showValue = showMessageForm;
			if (showCallback != null) {
				showCallback.onShow(showMessageForm);
			}
		}

		/**
		 * With a known value the callback runs at once and is not stored, so later setShowValue
		 * calls do not reach it; otherwise it replaces any earlier waiting callback.
		 */
		public void setShowCallback(ShowCallback callback) {
			if (showValue != null) {
				callback.onShow(showValue);
			} else {
				this.showCallback = callback;
			}
		}

		/**
		 * Same rule as setShowCallback, for the save value.
		 */
		public void setSaveCallback(SaveCallback callback) {
			if (saveValue != null) {
				callback.onSave(saveValue);
			} else {
				this.saveCallback = callback;
			}
		}
	}

	public SendMessagePlugin() {
	}

	public SendMessagePlugin(JSONObject pluginData, Uri customImageUri) throws JSONException {
		super(pluginData, customImageUri);
	}
}
