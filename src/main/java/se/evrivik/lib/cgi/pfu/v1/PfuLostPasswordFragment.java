/*
 * Opens the PFU server's lost-password page in a web view. onCreate derives the page URL from the
 * auth plugin URL and leaves the screen when none can be built. onCreateView inflates the layout
 * and wires the web view, download listener and clients through setupWebView. getInitialUrl hands
 * the derived URL to the base class.
 */
package se.evrivik.lib.cgi.pfu.v1;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import se.evrivik.lib.cgi.pfu.R;
import se.evrivik.lib.cgi.pfu.ViewIds;
import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.messenger.WebViewFragment;

/**
 * Shows the PFU lost password page in a web view.
 */
public class PfuLostPasswordFragment extends WebViewFragment<PfuAuthPlugin>
{
    /**
     * Null until onCreate finds a plugin; returned as the initial URL.
     */
    private String lostPasswordUrl;

    @Override
    protected String getInitialUrl()
    {
        return lostPasswordUrl;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup parent,
                             final Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.cgi_pfu_v1_lost_password_fragment, parent, false);
        // The web view is placed in the layout's web_container view.
        attachWebView((ViewGroup) v.findViewById(ViewIds.web_container), savedInstanceState);
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        PfuAuthPlugin plugin = getPlugin();
        if (plugin != null)
        {
            String u = plugin.getUrl();

            // Swaps the service path for the password reminder page in embedding mode. A URL
            // without "/Default.aspx/OpenService" is kept unchanged.
            u = u.replace("/Default.aspx/OpenService", "/PasswordReminder.aspx?mode=embedding");

            lostPasswordUrl = u;
        }

        // Null only when no plugin was found; the fragment then asks to leave through
        // popBackStackIfNeeded.
        if (lostPasswordUrl == null)
        {
            Logger.warn("Unable to compose PFU lost password URI for " + plugin);
            popBackStackIfNeeded();
        }
    }

    private void attachWebView(final ViewGroup parent, final Bundle savedInstanceState)
    {
        FileDownloadListener downloadListener = new FileDownloadListener(getNavigator(), session);
        FragmentWebViewClient webViewClient = new FragmentWebViewClient(this);
        FragmentChromeClient chromeClient = new FragmentChromeClient(this);
        super.setupWebView(parent, savedInstanceState, webViewClient, chromeClient, downloadListener);
    }
}
