/*
 * Top-level internal plugin that shows received messages. Static helpers reach the application
 * singleton to build the message DataProvider and the URL that messages load from. MsgListCallback
 * prunes read messages once a list arrives. onAdded and onRemoved register and unregister the two
 * instance listeners with MsgSettings and the application's request queue, so they belong together
 * as a pair. createFragment picks a details or web-view fragment from the argument keys and
 * otherwise defers to the base, while the no-argument form gives the history fragment.
 */
package se.evrivik.lib.mfr.plugin;

import android.net.Uri;
import android.os.Bundle;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.net.DataProvider;
import se.evrivik.lib.common.net.ResultCallback;
import se.evrivik.lib.messenger.PluginFragment;
import se.evrivik.lib.messenger.MfrApplication;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.mfr.messages.Message;
import se.evrivik.lib.mfr.messages.MessageGroupFragment;
import se.evrivik.lib.mfr.messages.MessageHistoryFragment;
import se.evrivik.lib.mfr.messages.MessageWebViewFragment;
import se.evrivik.lib.mfr.messages.MsgDetailsFragment;
import se.evrivik.lib.mfr.messages.MsgSettings;
import se.evrivik.lib.mfr.registration.RegistrationRequest;

/**
 * A plugin that shows received messages.
 */
public class MsgPlugin extends InternalPlugin {

    public MsgPlugin() {
    }

    @Override
    public boolean isTopLevel() {
        return true;
    }


    /**
     * Result callback that passes each loaded message list, together with the application context,
     * to Message.pruneRead.
     */
    public static class MsgListCallback extends ResultCallback<Message> {

        @Override
        public void onLoaded(List<Message> messages) {
            final MfrApplication context = getAppContext();
            Message.pruneRead(context, messages);
        }
    }

    /**
     * Single access point to the MfrApplication instance, used by every static helper and
     * lifecycle method in this class.
     */
    static MfrApplication getAppContext() {
        return MfrApplication.getInstance();
    }

    /**
     * Create the message loader.
     * @return Data provider.
     */
    public static DataProvider<Message> createMessageLoader() {
        final MfrApplication context = getAppContext();
        // Builds the provider from the Message type, the Message store and the application's web
        // settings.
        return DataProvider.getOrCreate(
                context,
                Message.class,
                Message.getStore(),
                context.getWebSettings()
        );
    }

    /**
     * The URL to load messages from.
     * @return A URI.
     */
    public static Uri getLoadUrl() {
        final MfrApplication context = getAppContext();
        // The format resource takes the server host and the client id as its two arguments, so the
        // URL follows the host and client the application is configured with.
        return Uri.parse(context.getString(R.string.mfr_msg_load_url_fmt,
                context.getServerHost(),
                context.getClientId()));
    }

    /**
     * Held in a field so that onRemoved passes the same object that onAdded registered; a fresh
     * instance would not be found for removal.
     */
    private MsgSettings.SettingsListener listener = new MsgPluginListener(MsgPlugin.this);

    private common.event.core.dispatch.Dispatcher.Listener<RegistrationRequest> observer = new MsgPluginFormFiller(this);

    /**
     * Register callbacks needed to maintain the app.
     */
    @Override
    public void onAdded() {
        final MfrApplication context = getAppContext();
        final MsgSettings settings = MsgSettings.getInstance();
        // Prepares the settings store and loads the settings before the listener is attached.
        settings.getStore(context);
        settings.loadSettings(context);
        settings.addListener(listener);

        // Registers the RegistrationRequest observer on the application's request queue; onRemoved
        // removes it from the same queue.
        context.getRequestQueue().addListener(observer);
    }

    /**
     * Unregister all callbacks.
     */
    @Override
    public void onRemoved() {
        final MfrApplication context = getAppContext();
        MsgSettings.getInstance().removeListener(listener);

        context.getRequestQueue().removeListener(observer);
    }

    /**
     * Create a fragment for the given arguments.
     *
     * @param args Fragment arguments.
     * @return A fragment.
     */
    @Override
    public PluginFragment<? extends Plugin> createFragment(Bundle args) {
        // If both keys are present, the details key is checked first and wins. A null bundle or a
        // bundle with neither key defers to the base class.
        if (args != null) {
            if (args.containsKey("se.evrivik.lib.mfr.MsgDetailsFragment.MsgId")) {
                return new MsgDetailsFragment();
            }
            if (args.containsKey("se.evrivik.lib.mfr.MsgWebViewFragment.MsgUri")) {
                return new MessageWebViewFragment();
            }
        }
        return super.createFragment(args);
    }

    /**
     * Create a fragment for this plugin.
     *
     * @return A fragment.
     */
    @Override
    public MessageHistoryFragment createFragment() {
        return new MessageHistoryFragment();
    }

    /**
     * Create a secondary fragment for this plugin.
     *
     * @return A fragment.
     */
    @Override
    public MessageGroupFragment createSecondaryFragment() {
        return new MessageGroupFragment();
    }

    public MsgPlugin(JSONObject json, Uri defaultUrl) throws JSONException {
        super(json, defaultUrl);
    }

}
