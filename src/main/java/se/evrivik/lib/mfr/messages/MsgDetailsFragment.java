package se.evrivik.lib.mfr.messages;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import se.evrivik.lib.common.net.DataProvider;
import se.evrivik.lib.common.net.LoadListener;
import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.messenger.PluginFragment;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.messenger.MfrViewIds;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.mfr.plugin.MsgPlugin;

/**
 * Fragment for showing message details.
 */
public class MsgDetailsFragment extends PluginFragment<MsgPlugin> {

    /**
     * The meessage the details should be shown for.
     */
    Message msg;

    /**
     * View for showing text messages
     */
    private View msgView;

    /**
     * Display the current message, if any.
     */
    final void displayMessage() {

        if (msg == null) {
            return;
        }

        switch (msg.getType()) {

            case WEBAPP_URI:
            case EXTERNAL_URI:

                // When the URI cannot be opened, control falls through to the TEXT case and the
                // message is shown as plain text.
                final boolean inApp
                        = msg.getType() == Message.MessageType.WEBAPP_URI;

                if (openMessageUri(msg.getText(), inApp)) {
                    break;
                }

            case TEXT:
                showText();
                break;
        }
    }

    /**
     * Use the message view instance to display the current message. This will mark
     * this message as read and if the message specifies a target etc. display the
     * link to the target in the message details fragment.
     */
    private void showText() {

        if (msg == null) {
            return;
        }
        if (msgView == null) {
            return;
        }

        // Viewing the details marks the message as read.
        msg.bindView(msgView, getActivity(), false, false, false);
        msg.markRead(getActivity());

        // Format the clickable target id text and show it only if it have a text target.
        final TextView text = msgView.findViewById(MfrViewIds.target);
        // The target row is shown only when bindView has put a non-empty target text into it.
        final boolean showToId = (!TextUtils.isEmpty(text.getText()));

        text.setVisibility(showToId ? View.VISIBLE : View.GONE);

        // Add the sub page listener if there is a target.
        if (showToId) {
            text.setOnClickListener(new MsgTargetClickListener(this));
        }
    }

    /**
     * Popup a dialog for opening an external target link
     *
     * @param text The the text uri to open.
     */
    private void confirmExternalUri(final String text) {

        final Bundle args = new Bundle();

        args.putString(UriConfirmDialog.ARG_TITLE,
                getString(R.string.msg_confirm_open_external_uri_dialog_title_fmt, text));

        args.putString(UriConfirmDialog.ARG_MESSAGE,
                getString(R.string.msg_confirm_open_external_uri_dialog_msg_fmt, text));

        args.putString(UriConfirmDialog.ARG_URI, text);
        // The message ID is passed on so the dialog's open button can record the message as read.
        args.putString(UriConfirmDialog.ARG_MSG_ID,
                getArguments().getString("se.evrivik.lib.mfr.MsgDetailsFragment.MsgId"));

        final UriConfirmDialog d = new UriConfirmDialog();

        d.setArguments(args);
        d.show(getFragmentManager(), null);
    }

    /**
     * Report an error showing that the message was not found.
     */
    void showNotFound(String msgId) {

        // Also called with a null ID from loadMessage, which is then logged as null.
        Logger.error("Msg not found, ID: " + msgId);
        Toast.makeText(getActivity(), R.string.msg_not_found, Toast.LENGTH_SHORT).show();
        popBackStackIfNeeded();
    }

    /**
     * Look up the message with the given ID in the cache and display it. If it
     * is not cached, load the messages from cache or server and display it once
     * loaded. A null ID is reported as not found.
     *
     * @param msgId The ID of the message to load.
     */
    private void loadMessage(String msgId) {

        // A missing ID argument is reported as not found, with no lookup.
        if (msgId == null) {
            showNotFound(msgId);
            return;
        }

        final DataProvider cache = MsgPlugin.createMessageLoader();

        // Is the message present in a previously pre-fetched cache?
        msg = (Message) cache.findById(msgId);

        // no? Then load the messages and look it up again.
        if (msg == null) {
            final Uri uri = MsgPlugin.getLoadUrl();

            // If currently loading another URI, abort.
            if (cache.isLoading() && !uri.equals(cache.getUri())) {
                cache.cancel();
            }

            // Load the pre fetched set.
            cache.load(uri, LoadListener.CacheOrServer);
            // The callback looks the ID up again once loading is done and reports not found if it
            // is still missing.
            cache.addListener(new MsgLoadCallback(this, cache, msgId));

        } else {
            // Display the message.
            displayMessage();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup
            parent, Bundle savedInstanceState) {

        final View rv = inflater.inflate(R.layout.msg_details_fragment,
                parent, false);

        msgView = rv.findViewById(MfrViewIds.msg);

        // The message ID comes from the fragment arguments, so the fragment must be created with
        // them.
        loadMessage(getArguments().getString("se.evrivik.lib.mfr.MsgDetailsFragment.MsgId"));

        if (getHostListener() != null) {
            getHostListener().onTitleChanged(getString(R.string.msg_details_header));
        }

        return rv;
    }

    /**
     * Intercept handling messages with URI texts to display a web view
     * fragment if it's a web target, or ask to open the correct app if it's an
     * external target and it can be resolved.
     *
     * @param text The message text uri; the current message's text is parsed.
     * @param asWeb If the message is a web app target; the message type decides.
     * @return true if the msg was opened, else false.
     */
    private boolean openMessageUri(String text, boolean asWeb) {

        Uri uri = null;
        try {
            uri = Uri.parse(msg.getText());
        } catch (Exception e) {
            Logger.error("Error parsing URI for message: " + msg.getText(), e);
        }

        boolean opened = false;

        if (uri != null) {

            if (msg.getType() == Message.MessageType.EXTERNAL_URI) {

                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                // getActivity is only used while the fragment is added; otherwise the URI counts
                // as not opened.
                if (isAdded()) {

                    final PackageManager pm = getActivity().getPackageManager();
                    final ResolveInfo resolveInfo = pm.resolveActivity(intent, 65536);

                    // The confirm dialog is offered only if some activity can handle the intent,
                    // otherwise the caller falls back to showing text.
                    if (resolveInfo != null) {
                        confirmExternalUri(uri.toString());
                        popBackStackIfNeeded();
                        opened = true;
                    }
                }

            } else {
                popBackStackIfNeeded();
                final Bundle args = new Bundle();

                // The web fragment gets both the message ID and its URI.
                args.putString("se.evrivik.lib.mfr.MsgWebViewFragment.MsgId", msg.getId());
                args.putString("se.evrivik.lib.mfr.MsgWebViewFragment.MsgUri", uri.toString());
                navigateTo(args);
                opened = true;
            }
        }

        return opened;
    }

    /**
     * Dialog fragment safely displaying a dialog asking the user if he/she
     * really wants to open the clicked URI which will be opened using an intent
     * opening an external application to display the URI.
     */
    public static class UriConfirmDialog extends DialogFragment {

        public static final String ARG_MESSAGE
                = "se.evrivik.lib.mfr.msg.MsgDetailsFragment.FragmentArgMessage";
        public static final String ARG_TITLE
                = "se.evrivik.lib.mfr.msg.MsgDetailsFragment.FragmentArgTitle";
        public static final String ARG_URI
                = "se.evrivik.lib.mfr.msg.MsgDetailsFragment.FragmentArgUri";
        public static final String ARG_MSG_ID
                = "se.evrivik.lib.mfr.msg.MsgDetailsFragment.FragmentArgMsgId";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            final AlertDialog.Builder builder
                    = new AlertDialog.Builder(getActivity());

            // A null or empty title leaves the dialog without a title.
            final String title = getTitle();

            if (!TextUtils.isEmpty(title)) {
                builder.setTitle(title);
            }

            builder.setMessage(getMessage())
                    .setPositiveButton(R.string.open_button_label, new UriConfirmClickListener(this))
                    .setNegativeButton(R.string.cancel_button_label, null);
            return builder.create();
        }

        /**
         * Returns the message to display to the user for asking
         * permission to open an external link.
         */
        protected String getMessage() {
            return getArguments().getString(ARG_MESSAGE);
        }

        /**
         * Returns the Id of the message for which the message box was opened.
         */
        protected String getMsgId() {
            return getArguments().getString(ARG_MSG_ID);
        }

        /**
         * Returns the title of the dialog.
         */
        protected String getTitle() {
            return getArguments().getString(ARG_TITLE);
        }

        /**
         * Extract the URI from the arguments supplied to this dialog.
         */
        protected String getUri() {
            return getArguments().getString(ARG_URI);
        }
    }
}
