package se.evrivik.lib.messenger;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import se.evrivik.lib.mfr.plugin.SendMessagePlugin;

/**
 * UI controller for choosing which contact details to send along with a feedback message.
 */
public class SendMessageSettingsFragment extends PluginFragment<SendMessagePlugin>
{
    /**
     * Set once the settings have been validated and saved; passed on to the
     * {@link SendMessagePlugin} when the fragment goes away.
     */
    private boolean sent;
    /**
     * View helper for the send message related settings.
     */
    private SendMessageViewHelper settings;

    @Override
    public void onDestroy()
    {
        final SendMessagePlugin plugin = getPlugin();

        // The flag is handed over whenever the plugin is still available. Leaving without a
        // successful send therefore passes false.
        if (plugin != null)
        {
            plugin.pendingCallbacks.setShowValue(this.sent);
        }

        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final SendMessagePlugin plugin = getPlugin();

        if (null == plugin)
        {
            // Without a plugin, settings stays null. onCreateView then returns no view, and
            // onSaveInstanceState saves nothing.
            popBackStackIfNeeded();
            return;
        }

        this.settings = new SendMessageViewHelper(getActivity(), plugin.getValidations(),
            plugin.getFeedbackRequirements(), plugin.getFeedbackLabels(),
            plugin.getFeedbackMethod(), plugin.isFeedbackEveryTime());
    }

    /**
     * Converts a collection of {@link AppSettings.FeedbackType}s into a general string array.
     *
     * @param recipients A collection of {@link AppSettings.FeedbackType}s.
     * @return An array of their String values.
     */
    private static String[] toAddressArray(Collection<AppSettings.FeedbackType> recipients)
    {
        // Array order follows the collection's iteration order. For a map's key set, that is the
        // map's own order.
        final String[] destination = new String[recipients.size()];
        int i = 0;

        for (AppSettings.FeedbackType recipient : recipients)
        {
            destination[i++] = recipient.getValue();
        }

        return destination;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (this.settings != null)
        {
            this.settings.saveState(outState);
        }
    }

    /**
     * Sent when the user clicks the send button.
     */
    public void onSendClicked()
    {
        final AppSettings settings = AppSettings.getInstance();

        // this.settings is non-null here, because the send button exists only in a view created
        // after settings was built. If validation fails, the fragment stays open and sent stays
        // false.
        if (this.settings.validateAndSave(settings))
        {
            // Settings are persisted before the fragment is popped, so onDestroy reports true only
            // after a successful save.
            settings.saveSettings(getActivity().getApplicationContext());

            this.sent = true;
            popBackStackIfNeeded();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState)
    {
        if (null == this.settings)
        {
            return null;
        }

        final View v = inflater.inflate(R.layout.send_message_settings_fragment, container,
            false);

        final AppSettings settings = AppSettings.getInstance();
        // Stored settings are loaded before binding so the views show saved values. restoreState
        // runs after binding, so edits in progress override them.
        settings.loadSettings(getActivity().getApplicationContext());

        this.settings.bindViews(settings, v, inflater);

        if (savedInstanceState != null)
        {
            this.settings.restoreState(savedInstanceState);
        }

        v.findViewById(MfrViewIds.send_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onSendClicked();
            }
        });

        return v;
    }

    /**
     * Converts a {@link Map} of {@link AppSettings.FeedbackType} to {@link String} so that it can be transmitted through a {@link Bundle}.
     *
     * @param recipientLabels A feedback type label map.
     * @return Acquired String map
     */
    private static Map<String, String> toStringMap(Map<AppSettings.FeedbackType, String> recipientLabels)
    {
        final HashMap<String, String> destination = new HashMap<>();

        // A null label map yields an empty map. Keys become each type's getValue string.
        if (recipientLabels != null)
        {
            for (Map.Entry<AppSettings.FeedbackType, String> entry : recipientLabels.entrySet())
            {
                destination.put(entry.getKey().getValue(), entry.getValue());
            }
        }

        return destination;
    }

    /**
     * Custom override of {@link AppSettings.SettingsPanel}
     * (specifically {@link #onSettingChanged(AppSettings.ContactField)}) so that
     * unavailable settings can be disabled.
     */
    private class SendMessageViewHelper extends AppSettings.SettingsPanel
    {
        private Map<AppSettings.FeedbackType, EnumSet<AppSettings.ContactField>> recipientFilters;
        private AppSettings.FeedbackType defaultRecipient;
        private boolean forced;

        public SendMessageViewHelper(androidx.fragment.app.FragmentActivity activity
            , Map<String, String> validations,
                                     Map<AppSettings.FeedbackType, EnumSet<AppSettings.ContactField>> recipientFilters,
                                     Map<AppSettings.FeedbackType, String> recipientLabels,
                                     AppSettings.FeedbackType defaultRecipient, boolean forced)
        {
            // The offered recipients are exactly the keys of recipientFilters, so that map must be
            // non-null. The label map may be null.
            super(activity, toAddressArray(recipientFilters.keySet()), toStringMap(recipientLabels), true, false);

            this.recipientFilters = recipientFilters;
            this.defaultRecipient = defaultRecipient;
            this.forced = forced;
        }

        @Override
        public void bindViews(AppSettings settings, View v, LayoutInflater inflater)
        {
            super.bindViews(settings, v, inflater);

            // If the send message plugin area is set to 'forced', the recipient was not set or the set recipient
            // is unavailable for the current plugin, apply the default recipient.
            PrefixedPreferences prefs = MfrApplication.getInstance().getPreferences();

            if (this.forced || !settings.feedbackType.hasStoredValue(prefs) || !this.recipientFilters.containsKey(AppSettings.FeedbackType.fromValue
                (settings.feedbackType.getValue())))
            {
                // This runs after super.bindViews, so it overrides whatever selection the panel
                // made from the stored settings. defaultRecipient must be non-null.
                feedbackTypeField.select(this.defaultRecipient.getValue());
            }
        }

        @Override
        protected boolean isOptional(AppSettings.ContactField setting)
        {
            // The selected type must be a key of recipientFilters. Any field not listed for that
            // type is reported as optional.
            final AppSettings.FeedbackType type = AppSettings.FeedbackType.fromValue(feedbackTypeField.getSelected());

            // If a setting cannot be selected simply disallow its selection.
            return !this.recipientFilters.get(type).contains(setting);
        }
    }
}
