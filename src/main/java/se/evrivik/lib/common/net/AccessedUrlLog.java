package se.evrivik.lib.common.net;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.CookieManager;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import se.evrivik.lib.common.log.Logger;

/**
 * Log of the URLs that web views have loaded, used to look up the cookies that
 * the web views hold.
 */
public class AccessedUrlLog
{
    private static final LinkedHashSet<String> urls = new LinkedHashSet<String>();

    private static CookieManager cookieManager;

    private AccessedUrlLog()
    {
    }

    /**
     * Sets up the web view cookie manager; the URLs already logged are kept.
     */
    public static synchronized void initialize()
    {
        if (cookieManager == null)
        {
            cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
        }
    }

    /**
     * Adds a URL that was accessed.
     *
     * @param url The URL.
     */
    public static synchronized void add(String url)
    {
        if (!TextUtils.isEmpty(url))
            urls.add(url);
    }

    /**
     * @return A copy of the accessed URLs, oldest first.
     */
    public static synchronized Iterable<String> getUrls()
    {
        return new ArrayList<String>(urls);
    }

    /**
     * Returns the cookies the web views send to a URL.
     *
     * @param url The URL.
     * @return The cookies (name and value, domain set to the URL's host).
     */
    public static List<HttpCookie> getCookies(String url)
    {
        final List<HttpCookie> cookies = new ArrayList<HttpCookie>();
        final String header = CookieManager.getInstance().getCookie(url);
        if (TextUtils.isEmpty(header))
            return cookies;

        final String host = Uri.parse(url).getHost();
        for (String pair : header.split(";"))
        {
            final int eq = pair.indexOf('=');
            final String name = (eq < 0 ? pair : pair.substring(0, eq)).trim();
            final String value = eq < 0 ? "" : pair.substring(eq + 1).trim();
            try
            {
                final HttpCookie cookie = new HttpCookie(name, value);
                cookie.setVersion(0);
                cookie.setDomain(host);
                cookies.add(cookie);
            }
            catch (IllegalArgumentException e)
            {
                Logger.warn("Skipped invalid cookie of " + url + ": " + name, e);
            }
        }
        return cookies;
    }
}
