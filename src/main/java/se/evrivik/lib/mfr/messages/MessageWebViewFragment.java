/*
 * Shows a single message in a web view. The start URL and the message id come from the fragment
 * arguments; when an id is given, the message is recorded as read as the URL is asked for.
 * onCreateView inflates the layout and hands its web container to the shared WebViewFragment setup
 * with the standard web and chrome clients. It also sets the host's title to the message-details
 * header.
 */
package se.evrivik.lib.mfr.messages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import se.evrivik.lib.messenger.FragmentMarker;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.messenger.MfrViewIds;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.messenger.WebViewFragment;
import se.evrivik.lib.mfr.plugin.MsgPlugin;

public class MessageWebViewFragment
    extends
        WebViewFragment<MsgPlugin>
    implements
        FragmentMarker
{
    @Override
    protected String getInitialUrl()
    {
        String      result  = null;
        Bundle      args    = getArguments();

        String      id      = args.getString("se.evrivik.lib.mfr.MsgWebViewFragment.MsgId");

        if (id != null)
        {
            // Marking the message read here updates its read state for the history list, where an
            // urgent message then loses its urgent background.
            Message.addReadId(getActivity(), id);
        }

        // The returned URL is null when the argument is absent.
        result      = args.getString("se.evrivik.lib.mfr.MsgWebViewFragment.MsgUri");

        return result;
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View    rootView            =
            inflater.inflate(R.layout.msg_webview_fragment, container, false);

        ViewGroup   containerView   =
            rootView.findViewById(MfrViewIds.web_container);

        setupWebView(containerView, savedInstanceState);

        // The host listener may be missing, so the title is set only when one is attached.
        if (getHostListener() != null)
        {
            getHostListener().onTitleChanged(getString(R.string.msg_details_header));
        }

        return rootView;
    }

    private void setupWebView (ViewGroup containerView, Bundle savedInstanceState)
    {
        super.setupWebView(
            containerView, savedInstanceState,
            new WebViewFragment.FragmentWebViewClient(this),
            new WebViewFragment.FragmentChromeClient(this), null
        );
    }
}
