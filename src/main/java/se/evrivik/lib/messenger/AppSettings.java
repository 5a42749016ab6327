/*
 * Holds one shared group of nine settings: the chosen feedback method, six contact text fields, a
 * notification ringtone URI and a vibrate flag. SettingsGroup reaches them through getSettings.
 * SettingsPanel builds views for these settings into a layout and hides each section whose flag is
 * off. It then validates the contact fields, shows any problems in ValidationErrorDialog, and
 * writes view values back into the settings. bindViews must run before saveState, restoreState or
 * validateAndSave, because those methods use the views it creates.
 */
package se.evrivik.lib.messenger;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Pattern;

import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.mfr.settings.BooleanSetting;
import se.evrivik.lib.mfr.settings.ChoiceSetting;
import se.evrivik.lib.mfr.settings.PopupButton;
import se.evrivik.lib.mfr.settings.Setting;
import se.evrivik.lib.mfr.settings.SettingListener;
import se.evrivik.lib.mfr.settings.SettingsGroup;
import se.evrivik.lib.mfr.settings.SingleChoiceSetting;
import se.evrivik.lib.mfr.settings.TextSetting;

/**
 * Contact Info Settings
 */
public class AppSettings extends SettingsGroup {
    /**
     * Computed once when the class loads; it is both the ringtone setting's default value and the
     * first ringtone option offered before API 26.
     */
    private static final String defaultNotificationUri;

    static {
        defaultNotificationUri = Settings.System.DEFAULT_NOTIFICATION_URI.toString();
    }

    /**
     * Both patterns are used with matches(), so the whole field text must fit, not just part of
     * it.
     */
    private static final Pattern emailPattern;
    private static final Pattern phonePattern;

    static {
        emailPattern = Pattern.compile("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
        // One or more digits, hyphens, plus signs or spaces: "+1 555-0100" matches, "(555) 0100"
        // fails on the parentheses, and an empty string fails because at least one character is
        // needed.
        phonePattern = Pattern.compile("[-0-9+ ]+");
    }

    /**
     * The singleton instance of this class.
     */
    private static final AppSettings INSTANCE = new AppSettings();

    /**
     * The contact feedback methods.
     */
    public final SingleChoiceSetting feedbackType;

    /**
     * The contact name setting.
     */
    public final TextSetting contactName;

    /**
     * The contact e-mail address setting.
     */
    public final TextSetting contactEmail;

    /**
     * The contact phone number setting.
     */
    public final TextSetting contactPhone;

    /**
     * The contact address setting.
     */
    public final TextSetting contactAddress;

    /**
     * The contact zip code setting.
     */
    public final TextSetting contactZipCode;

    /**
     * The contact city setting.
     */
    public final TextSetting contactCity;

    /**
     * The notification ringtone URI setting.
     */
    public final SingleChoiceSetting notificationRingtone;

    /**
     * Should we vibrate on notifications?
     */
    public final BooleanSetting notificationVibrate;

    /**
     * All settings.
     */
    private final Setting[] settingFields;

    // ---------------------------------------------------------------------------------------------------------------

    /**
     * Private constructor.
     */
    private AppSettings() {
        // Initialise settings.
        feedbackType = new SingleChoiceSetting("feedbackType", FeedbackType.NONE.getValue());

        // Each contact setting starts empty. Its key is also the key saveState and restoreState
        // use for its view, and the InputType flags describe the kind of text expected.
        contactName = new TextSetting("contactName", "", R.string.pref_contact_name_title,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME |
                        InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        contactEmail = new TextSetting("contactEmail", "", R.string.pref_contact_email_title,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        contactPhone = new TextSetting("contactPhone", "",  R.string.pref_contact_phone_title,
                InputType.TYPE_CLASS_PHONE);
        contactAddress = new TextSetting("contactAddress", "",  R.string.pref_contact_address_title,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS |
                        InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        contactZipCode = new TextSetting("contactZipCode", "",  R.string.pref_contact_zipcode_title,
                InputType.TYPE_CLASS_NUMBER);
        contactCity = new TextSetting("contactCity", "",  R.string.pref_contact_city_title,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS |
                        InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        // Defaults to the system default notification sound URI, the same string populateRingtones
        // offers first.
        notificationRingtone = new SingleChoiceSetting("notificationRingtone", defaultNotificationUri);
        // Vibration stays off until the user turns it on.
        notificationVibrate = new BooleanSetting("notificationVibrate", false, R.string.pref_notification_vibrate);

        // Collect settings into an array.
        settingFields = new Setting[] {
                feedbackType,
                contactName,
                contactEmail,
                contactPhone,
                contactAddress,
                contactZipCode,
                contactCity,
                notificationRingtone,
                notificationVibrate };
    }

    /**
     * Returns the default notification URI.
     *
     * @return The default notification URI.
     */
    static String getDefaultNotificationUri() {
        return defaultNotificationUri;
    }

    /**
     * Every caller shares this one instance, created when the class loads.
     */
    public static AppSettings getInstance() {
        return INSTANCE;
    }

    @Override
    protected Setting[] getSettings() {
        // Returns the array itself in declaration order, not a copy.
        return settingFields;
    }

    /**
     * Fills feedback form settings panel.
     */
    public static class SettingsPanel implements SettingListener {
        /** The registered activity. */
        final FragmentActivity activity;
        /** Are feedback settings enabled? */
        private boolean feedbackEnabled;
        /**
         * The name of the feedback types.
         */
        private String[] feedbackTypes;

        /**
         * The feedback type UI element.
         */
        protected SingleChoiceSetting.SingleChoiceView feedbackTypeField;
        /**
         * Contact values.
         */
        private Map<String, String> contactValues;
        /**
         * Are contact settings enabled?
         */
        private boolean contactEnabled;
        /**
         * Are notification settings enabled?
         */
        private boolean notificationEnabled;
        /**
         * Contact name field.
         */
        protected TextSetting.TextSettingView nameField;
        /**
         * Contact email field.
         */
        protected TextSetting.TextSettingView emailField;
        /**
         * Contact phone number field.
         */
        protected TextSetting.TextSettingView phoneField;
        /**
         * Contact address field.
         */
        protected TextSetting.TextSettingView addressField;
        /**
         * Contact zip code field.
         */
        protected TextSetting.TextSettingView zipCodeField;
        /**
         * Contact city field.
         */
        protected TextSetting.TextSettingView cityField;
        /**
         * Notification ringtone settings panel.
         */
        private PopupButton feedbackPanel;
        /**
         * Notification ringtone field.
         */
        protected SingleChoiceSetting.SingleChoiceView ringtoneField;
        /**
         * Is vibrate field supported?
         */
        private boolean vibrateSupported;
        /**
         * Vibrate field.
         */
        protected BooleanSetting.BooleanView vibrateField;

        /**
         * Constructs an instance of this class.
         *
         * @param activity                  The activity that this panel is part of.
         * @param feedbackTypes             List of available feedback types.
         * @param contactValues             Contact form option values.
         * @param contactEnabled            Are contact settings enabled.
         * @param notificationEnabled       Is the notification settings enabled on this device.
         */
        public SettingsPanel(final FragmentActivity activity, final String[] feedbackTypes,
                             final Map<String, String> contactValues, final boolean contactEnabled,
                             final boolean notificationEnabled) {
            this.activity = activity;
            this.feedbackTypes = feedbackTypes;
            this.contactValues = contactValues;
            this.contactEnabled = contactEnabled;
            this.notificationEnabled = notificationEnabled;

            // Asked once here. On a device without a vibrator the vibrate view is never created,
            // and every later use of that view is guarded by this flag.
            this.vibrateSupported = deviceHasVibrator();
            // A null or empty list of feedback types turns the whole feedback section off.
            this.feedbackEnabled = feedbackTypes != null && feedbackTypes.length > 0;
        }

        /**
         * Adds validation messages for the contact city field.
         *
         * @param validationProblems A list of validation problems to add error messages to.
         * @param optional           Is this field optional?
         */
        protected void addCityError(final ArrayList<String> validationProblems, final boolean optional) {
            // Only checks presence: a required empty city is reported, and any non-empty text
            // passes.
            if (! optional && cityField.isEmpty()) {
                validationProblems.add(activity.getString(R.string.pref_values_invalid_city_field));
            }
        }

        /**
         * Adds validation messages for the contact e-mail address.
         *
         * @param validationProblems A list of validation problems to add error messages to.
         * @param optional           Is this field optional?
         */
        protected void addEmailError(final ArrayList<String> validationProblems, final boolean optional) {
            // An empty optional e-mail is accepted. A required empty one falls through and fails
            // the pattern, which needs at least one character before the at sign.
            if (optional && emailField.isEmpty()) {
                return;
            }
            if (! emailPattern.matcher(emailField.getText()).matches()) {
                validationProblems.add(activity.getString(R.string.pref_values_invalid_email_field));
            }
        }

        /**
         * Adds validation messages for the contact name field.
         *
         * @param validationProblems A list of validation problems to add error messages to.
         * @param optional           Is this field optional?
         */
        protected void addNameError(final ArrayList<String> validationProblems, final boolean optional) {
            // Presence-only check; the content of a non-empty name is not examined.
            if (! optional && nameField.isEmpty()) {
                validationProblems.add(activity.getString(R.string.pref_values_invalid_name_field));
            }
        }

        /**
         * Adds validation messages for the phone number field.
         *
         * @param validationProblems A list of validation problems to add error messages to.
         * @param optional           Is this field optional?
         */
        protected void addPhoneError(final ArrayList<String> validationProblems, final boolean optional) {
            // Same rule as e-mail: an empty optional phone is accepted, and a required empty one
            // fails the pattern.
            if (optional && phoneField.isEmpty()) {
                return;
            }
            if (! phonePattern.matcher(phoneField.getText()).matches()) {
                validationProblems.add(activity.getString(R.string.pref_values_invalid_phone_field));
            }
        }

        /**
         * Adds validation messages for the contact zip code field.
         *
         * @param validationProblems A list of validation problems to add error messages to.
         * @param optional           Is this field optional?
         */
        protected void addZipCodeError(final ArrayList<String> validationProblems, final boolean optional) {
            // Presence-only check on the zip code text.
            if (! optional && zipCodeField.isEmpty()) {
                validationProblems.add(activity.getString(R.string.pref_values_invalid_zipcode_field));
            }
        }

        /**
         * Populates the UI with settings.
         *
         * @param inflater The layout inflater to use.
         * @param settings The settings to bind to the views.
         */
        public void bindViews(final AppSettings settings, final View v, final LayoutInflater inflater) {
            // Expects v to contain every view id looked up below. The feedback, contact and
            // notification sections are each filled or hidden according to their own flag.
            final LinearLayout feedbackTypeCell = v.findViewById(R.id.pref_feedback_category);
            if (feedbackEnabled) {
                // Options are cleared first because the setting is the shared singleton, so a
                // second bind would otherwise add every option again.
                settings.feedbackType.clearOptions();

                // Names are matched against FeedbackType values with case-sensitive equals. Each
                // known name becomes an option labelled from contactValues, or from a string
                // resource when that map is null or lacks the name. For example, {"EMAIL",
                // "email"} with no contactValues gives one EMAIL option with the default e-mail
                // title and a warning for "email".
                for (String feedbackTypeName : feedbackTypes) {
                    String feedbackTypeValue = null;
                    if (contactValues != null) {
                        feedbackTypeValue = contactValues.get(feedbackTypeName);
                    }
                    if (FeedbackType.NONE.getValue().equals(feedbackTypeName)) {
                        if (feedbackTypeValue == null) {
                            feedbackTypeValue = activity.getString(R.string.pref_anonymous_title);
                        }
                        settings.feedbackType.addOption(FeedbackType.NONE.getValue(), feedbackTypeValue);
                    } else if (FeedbackType.EMAIL.getValue().equals(feedbackTypeName)) {
                        if (feedbackTypeValue == null) {
                            feedbackTypeValue = activity.getString(R.string.pref_feedback_email_title);
                        }
                        settings.feedbackType.addOption(FeedbackType.EMAIL.getValue(), feedbackTypeValue);
                    } else if (FeedbackType.PHONE.getValue().equals(feedbackTypeName)) {
                        if (feedbackTypeValue == null) {
                            feedbackTypeValue = activity.getString(R.string.pref_feedback_phone_title);
                        }
                        settings.feedbackType.addOption(FeedbackType.PHONE.getValue(), feedbackTypeValue);
                    } else if (FeedbackType.MAIL.getValue().equals(feedbackTypeName)) {
                        if (feedbackTypeValue == null) {
                            feedbackTypeValue = activity.getString(R.string.pref_feedback_mail_title);
                        }
                        settings.feedbackType.addOption(FeedbackType.MAIL.getValue(), feedbackTypeValue);
                    } else {
                        // Unknown names are logged and left out, so the view can have fewer
                        // options than feedbackTypes has entries.
                        Logger.warn("Unknown feedback type: " + feedbackTypeName);
                    }
                }
                // The view is built only after all options have been added.
                feedbackTypeField = settings.feedbackType.createView(inflater, feedbackTypeCell);
            } else {
                // Header and cell are both hidden, so no empty section title remains.
                v.findViewById(R.id.pref_feedback_category_header).setVisibility(View.GONE);
                feedbackTypeCell.setVisibility(View.GONE);
            }

            final LinearLayout contactSettingsCell = v.findViewById(R.id.pref_contact_category);
            if (contactEnabled) {
                // Fields go top to bottom in this order, with a separator between each pair and
                // none after the last. The created views are kept for validation and state saving.
                nameField = settings.contactName.createView(inflater, contactSettingsCell);
                addSeparator(inflater, contactSettingsCell);

                emailField = settings.contactEmail.createView(inflater, contactSettingsCell);
                addSeparator(inflater, contactSettingsCell);

                phoneField = settings.contactPhone.createView(inflater, contactSettingsCell);
                addSeparator(inflater, contactSettingsCell);

                addressField = settings.contactAddress.createView(inflater, contactSettingsCell);
                addSeparator(inflater, contactSettingsCell);

                zipCodeField = settings.contactZipCode.createView(inflater, contactSettingsCell);
                addSeparator(inflater, contactSettingsCell);

                cityField = settings.contactCity.createView(inflater, contactSettingsCell);
            } else {
                v.findViewById(R.id.pref_contact_category_header).setVisibility(View.GONE);
                contactSettingsCell.setVisibility(View.GONE);

                // The privacy note is looked up with a null check, so layouts without it still
                // work.
                final View privacyInfo = v.findViewById(R.id.pref_privacy_info);
                if (privacyInfo != null) privacyInfo.setVisibility(View.GONE);
            }

            final LinearLayout notificationSettingsCell = v.findViewById(R.id.pref_notification_category);
            final Button notificationChannelSettingsCell = v.findViewById(R.id.pref_notification_channel_category);
            if (notificationEnabled) {
                // From API 26 the in-app ringtone and vibrate views are not built; only the
                // channel button stays, with a ChannelSettingsClickListener bound to this panel.
                // ringtoneField then stays null, and the later null checks rely on that.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notificationSettingsCell.setVisibility(View.GONE);
                    notificationChannelSettingsCell.setOnClickListener(new ChannelSettingsClickListener(this));
                } else {
                    // Before API 26 the channel button is hidden and the ringtone choice is built
                    // here instead.
                    notificationChannelSettingsCell.setVisibility(View.GONE);

                    ringtoneField = new SingleChoiceSetting.SingleChoiceView(settings.notificationRingtone);
                    // Registered so that onSettingChanged can refresh the button text when the
                    // ringtone selection changes.
                    ringtoneField.setListener(this);
                    populateRingtones();
                    // Options must exist before selecting; the default URI is the first option
                    // populateRingtones adds.
                    ringtoneField.trySelect(getDefaultNotificationUri());

                    // The PopupButton shows the ringtone choice inside the notification cell, and
                    // updateRingtoneSummary writes its button text.
                    feedbackPanel = new PopupButton();
                    feedbackPanel.showIn(inflater, notificationSettingsCell, ringtoneField);

                    // The vibrate view, with a separator above it, appears only on devices that
                    // have a vibrator.
                    if (vibrateSupported) {
                        addSeparator(inflater, notificationSettingsCell);
                        vibrateField = settings.notificationVibrate.createView(inflater, notificationSettingsCell);
                    }
                }

            } else {
                // With notifications off, the label, the in-app cell and the channel button are
                // all hidden.
                v.findViewById(R.id.pref_notification_label).setVisibility(View.GONE);
                notificationSettingsCell.setVisibility(View.GONE);
                notificationChannelSettingsCell.setVisibility(View.GONE);
            }
        }

        /**
         * Looks up the label of the selected URI and fills it into the ringtone title string; this
         * needs both ringtoneField and feedbackPanel to be set.
         */
        private void updateRingtoneSummary() {
            final String uri = ringtoneField.getSelected();
            final String ringtoneName = ringtoneField.labelFor(uri);
            feedbackPanel.setButtonText(activity.getString(R.string.pref_notification_ringtone_title, ringtoneName));
        }

        /**
         * Does nothing when the ringtone view was never built, as on API 26 and later or with
         * notifications off.
         */
        public void refreshRingtones() {
            if (ringtoneField != null) updateRingtoneSummary();
        }

        /**
         * Returns {@code true} if this device has vibrator support.
         *
         * @return {@code true} if this device has a vibrator.
         */
        private boolean deviceHasVibrator() {
            // getSystemService may return null, so a missing service counts as no vibrator.
            final Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            return vibrator != null && vibrator.hasVibrator();
        }

        /**
         * Populates the available ringtones.
         */
        private void populateRingtones() {
            // Rebuilt from scratch so the order is fixed: the system default first, then silent
            // stored as an empty string, then each notification sound on the device.
            ringtoneField.clearOptions();

            // First add the default notification ringtone option.
            ringtoneField.addOption(getDefaultNotificationUri(),
                    activity.getString(R.string.pref_notification_ringtone_default_title));

            // Add the silent option.
            ringtoneField.addOption(
                    "", activity.getString(R.string.pref_notification_ringtone_silent_title));

            // Get a list of available ringtones from the device.
            final RingtoneManager rm = new RingtoneManager(activity);
            // Limits the cursor to notification sounds.
            rm.setType(RingtoneManager.TYPE_NOTIFICATION);
            final Cursor c = rm.getCursor();
            while (c.moveToNext()) {
                final String id = c.getString(0);
                final String folder = c.getString(2);
                final String title = c.getString(1);
                final Uri uri = Uri.withAppendedPath(Uri.parse(folder), id);
                ringtoneField.addOption(uri.toString(), title);
            }
            c.deactivate();
        }

        /**
         * Stores the three section flags, then the feedback type list, then each built view's
         * value under the same key as its setting. Sections that are off or were not built are
         * skipped, and restoreState reads these same keys.
         */
        public void saveState(final Bundle bundle) {
            // Save validation info.
            bundle.putBoolean("se.evrivik.lib.mfr.AppSettings.FeedbackTypeSettingsEnabled", feedbackEnabled);
            if (feedbackEnabled) {
                bundle.putStringArray("se.evrivik.lib.mfr.AppSettings.FeedbackTypesEnabled", feedbackTypes);
            }
            bundle.putBoolean("se.evrivik.lib.mfr.AppSettings.ContactInfoSettingsEnabled", contactEnabled);
            bundle.putBoolean("se.evrivik.lib.mfr.AppSettings.NotificationSettingsEnabled", notificationEnabled);
            // Save fields.
            if (feedbackEnabled) feedbackTypeField.saveState(bundle, "feedbackType");

            if (contactEnabled) {
                nameField.saveState(bundle, "contactName");
                emailField.saveState(bundle, "contactEmail");
                phoneField.saveState(bundle, "contactPhone");
                addressField.saveState(bundle, "contactAddress");
                zipCodeField.saveState(bundle, "contactZipCode");
                cityField.saveState(bundle, "contactCity");
            }

            // ringtoneField is null on API 26 and later, so in that case no ringtone or vibrate
            // state is saved.
            if (notificationEnabled && ringtoneField != null) {
                ringtoneField.saveState(bundle, "notificationRingtone");
                if (vibrateSupported) vibrateField.saveState(bundle, "notificationVibrate");
            }
        }

        /**
         * Returns false and leaves every setting unchanged when any problem is found; only a fully
         * valid form is copied into the settings.
         */
        public boolean validateAndSave(final AppSettings settings) {
            // Validate input.
            final ArrayList<String> validationProblems = new ArrayList<>();
            collectValidationErrors(validationProblems);

            // Show validation errors if there's any.
            if (! validationProblems.isEmpty()) {
                // Show the validation error dialog.
                final ValidationErrorDialog dialog = new ValidationErrorDialog();
                // The list travels in the dialog's arguments under the key buildMessage reads, and
                // DialogFragment arguments are kept when the dialog is recreated.
                final Bundle arguments = new Bundle();
                arguments.putStringArrayList("se.evrivik.lib.mfr.SettingsFragment.validationProblems", validationProblems);
                dialog.setArguments(arguments);
                dialog.show(activity.getSupportFragmentManager(), "AppSettingsValidationProblem");

                // Return validation failure.
                return false;
            }

            // Update the setting values.
            if (feedbackEnabled) settings.feedbackType.setValue(feedbackTypeField.getSelected());
            // Values are copied only for sections that are enabled, matching the views built in
            // bindViews.
            if (contactEnabled) {
                settings.contactName.setValue(nameField.getText());
                settings.contactEmail.setValue(emailField.getText());
                settings.contactPhone.setValue(phoneField.getText());
                settings.contactAddress.setValue(addressField.getText());
                settings.contactZipCode.setValue(zipCodeField.getText());
                settings.contactCity.setValue(cityField.getText());
            }
            if (notificationEnabled && ringtoneField != null) {
                settings.notificationRingtone.setValue(ringtoneField.getSelected());
                if (vibrateSupported) settings.notificationVibrate.setValue(vibrateField.isChecked());
            }

            return true;
        }

        /**
         * Collects each field's own message into a local list, then adds one combined message to
         * validationProblems instead of the separate ones. With this class's isOptional, only a
         * non-empty e-mail or phone number that fails its pattern can produce a message.
         */
        protected void collectValidationErrors(final ArrayList<String> validationProblems) {
            if (! contactEnabled) {
                // No contact information settings to validate.
                return;
            }

            // Build a list of all contact information validation errors.
            final ArrayList<String> errors = new ArrayList<>();
            // The six checks run in this fixed order, which is also the order of the format
            // arguments below.
            addNameError(errors, isOptional(AppSettings.ContactField.NAME));
            addEmailError(errors, isOptional(AppSettings.ContactField.EMAIL));
            addPhoneError(errors, isOptional(AppSettings.ContactField.PHONE));
            addAddressError(errors, isOptional(AppSettings.ContactField.ADDRESS));
            addZipCodeError(errors, isOptional(AppSettings.ContactField.ZIPCODE));
            addCityError(errors, isOptional(AppSettings.ContactField.CITY));

            // Add a specific error message to account for all errors.
            int errorsMessage = -1;
            // Each check adds at most one message, so the count is 0 to 6. Zero leaves
            // errorsMessage at -1 and adds nothing.
            switch (errors.size()) {
                case 1:
                    errorsMessage = R.string.pref_values_invalid_fields_1_fmt;
                    break;
                case 2:
                    errorsMessage = R.string.pref_values_invalid_fields_2_fmt;
                    break;
                case 3:
                    errorsMessage = R.string.pref_values_invalid_fields_3_fmt;
                    break;
                case 4:
                    errorsMessage = R.string.pref_values_invalid_fields_4_fmt;
                    break;
                case 5:
                    errorsMessage = R.string.pref_values_invalid_fields_5_fmt;
                    break;
                case 6:
                    errorsMessage = R.string.pref_values_invalid_fields_6_fmt;
            }

            if (errorsMessage != -1) {
                // There are more than one invalid fields.
                // We format a combined error message.
                errors.add(null);
                errors.add(null);
                errors.add(null);
                errors.add(null);
                errors.add(null);
                // The format resource is picked by the error count, and all six slots are always
                // passed to it.
                validationProblems.add(activity.getString(errorsMessage, errors.get(0), errors.get(1), errors.get(2),
                        errors.get(3), errors.get(4), errors.get(5)));
            }
        }

        /**
         * Presence-only check, like name, zip code and city.
         */
        protected void addAddressError(final ArrayList<String> validationProblems, final boolean optional) {
            if (! optional && addressField.isEmpty()) {
                validationProblems.add(activity.getString(R.string.pref_values_invalid_address_field));
            }
        }

        @Override
        public void onSettingChanged(final Setting.SettingView field) {
            // The null test stops a null field from matching when no ringtone view was built.
            if (field == ringtoneField && ringtoneField != null) {
                // Show the selected ringtone as a summary.
                updateRingtoneSummary();
            }
        }

        /**
         * Must run after bindViews. It reads each flag back, keeping the current value when the
         * key is missing, and restores each view from the key saveState used.
         */
        public void restoreState(final Bundle bundle) {
            feedbackEnabled = bundle.getBoolean(
                    "se.evrivik.lib.mfr.AppSettings.FeedbackTypeSettingsEnabled", feedbackEnabled);
            if (feedbackEnabled) {
                // feedbackTypes is replaced by the saved array, or by null if that key was never
                // written.
                feedbackTypes = bundle.getStringArray("se.evrivik.lib.mfr.AppSettings.FeedbackTypesEnabled");
                feedbackTypeField.restoreState(bundle, "feedbackType");
            }

            contactEnabled = bundle.getBoolean("se.evrivik.lib.mfr.AppSettings.ContactInfoSettingsEnabled", contactEnabled);
            if (contactEnabled) {
                nameField.restoreState(bundle, "contactName");
                emailField.restoreState(bundle, "contactEmail");
                phoneField.restoreState(bundle, "contactPhone");
                addressField.restoreState(bundle, "contactAddress");
                zipCodeField.restoreState(bundle, "contactZipCode");
                cityField.restoreState(bundle, "contactCity");
            }

            notificationEnabled = bundle.getBoolean("se.evrivik.lib.mfr.AppSettings.NotificationSettingsEnabled",
                    notificationEnabled);
            // The null check again skips the ringtone and vibrate views on API 26 and later.
            if (notificationEnabled && ringtoneField != null) {
                ringtoneField.restoreState(bundle, "notificationRingtone");
                if (vibrateSupported) vibrateField.restoreState(bundle, "notificationVibrate");
            }
        }

        public void reset() {
        }

        /**
         * Every field counts as optional here, so the required checks for name, address, zip code
         * and city only take effect in a subclass that overrides this.
         */
        protected boolean isOptional(final ContactField nameField) {
            // All contact fields are optional.
            return true;
        }

        /**
         * A dialog that shows messages for each invalid settings.
         */
        public static class ValidationErrorDialog extends DialogFragment {
            /**
             * Builds a concatenated message string with newline breaks.
             *
             * @return A string that combines the list of messages.
             */
            private String buildMessage() {
                // Joins the messages with a line break between each and none at the end: ["A",
                // "B"] gives "A", a line break, then "B". The list must already be in the
                // arguments, where validateAndSave puts it.
                final StringBuilder msg = new StringBuilder();
                for (final String message : getArguments().getStringArrayList("se.evrivik.lib.mfr.SettingsFragment.validationProblems")) {
                    if (msg.length() > 0) msg.append("\n");
                    msg.append(message);
                }
                return msg.toString();
            }

            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                // The OK button has no listener, so pressing it only closes the dialog.
                return new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.pref_value_invalid)
                        .setMessage(buildMessage())
                        .setPositiveButton(R.string.ok_button_label, null)
                        .create();
            }
        }
    }

    /**
     * Contact form feedback options.
     */
    public enum FeedbackType {
        /**
         * No contact.
         */
        NONE,
        /**
         * Contact by e-mail.
         */
        EMAIL,
        /**
         * Contact by telephone.
         */
        PHONE,
        /**
         * Contact by mail.
         */
        MAIL;

        /**
         * Returns the same text as name(); bindViews compares these strings with the entries of
         * feedbackTypes.
         */
        public String getValue() {
            switch (this) {
                case NONE:
                    return "NONE";
                case EMAIL:
                    return "EMAIL";
                case PHONE:
                    return "PHONE";
                case MAIL:
                    return "MAIL";
            }
            // Not reached for any of the four constants; it only satisfies the compiler.
            return null;
        }

        /**
         * Unlike the equals checks in bindViews, matching here ignores case, so "email" gives
         * EMAIL. An unknown or null value throws IllegalArgumentException.
         */
        public static FeedbackType fromValue(final String value) {
            for (FeedbackType type : FeedbackType.values()) {
                if (type.name().equalsIgnoreCase(value)) return type;
            }
            throw new IllegalArgumentException("Unknown feedback method: " + value);
        }
    }

    /**
     * The different contact form fields.
     */
    public enum ContactField {
        /**
         * Contact name.
         */
        NAME,
        /**
         * Contact e-mail address.
         */
        EMAIL,
        /**
         * Contact telephone number.
         */
        PHONE,
        /**
         * Contact address.
         */
        ADDRESS,
        /**
         * Contact ZIP Code.
         */
        ZIPCODE,
        /**
         * Contact city.
         */
        CITY;

        /**
         * Returns the contact field value for the specified XML label.
         *
         * @param fieldLabel Contact field constant label in upper case.
         */
        public static ContactField fromName(String fieldLabel) {
            // Matches the constant name without regard to case, so "zipcode" gives ZIPCODE; no
            // match throws IllegalArgumentException.
            for (final ContactField field : ContactField.values()) {
                if (field.name().equalsIgnoreCase(fieldLabel)) return field;
            }
            throw new IllegalArgumentException("Unknown contact field: " + fieldLabel);
        }
    }
}
