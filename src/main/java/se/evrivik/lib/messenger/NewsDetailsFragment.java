/*
 * Web view screen for one news item: the page to load comes from the Link argument, and
 * onCreateView inflates the layout and hands its web container to the base setup with
 * fragment-bound web and chrome clients.
 */
package se.evrivik.lib.messenger;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import se.evrivik.lib.mfr.plugin.RssPlugin;

public class NewsDetailsFragment extends WebViewFragment<RssPlugin> implements FragmentMarker {

    @Override
    protected String getInitialUrl() {
        // Null when the arguments hold no Link entry.
        return getArguments().getString("se.evrivik.lib.mfr.NewsDetailsFragment.Link");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here; the fragment manager adds the returned view to the container.
        View rootView = inflater.inflate(R.layout.news_details_fragment, container, false);
        ViewGroup webContainer = (ViewGroup) rootView.findViewById(MfrViewIds.web_container);
        initWebView(webContainer, savedInstanceState);
        return rootView;
    }

    private void initWebView(ViewGroup webContainer, Bundle savedInstanceState) {
        WebViewFragment.FragmentWebViewClient webViewClient = new WebViewFragment.FragmentWebViewClient(this);
        WebViewFragment.FragmentChromeClient chromeClient = new WebViewFragment.FragmentChromeClient(this);
        super.setupWebView(webContainer, savedInstanceState, webViewClient, chromeClient, null);
    }
}
