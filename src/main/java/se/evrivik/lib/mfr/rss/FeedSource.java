package se.evrivik.lib.mfr.rss;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.JsonUtils;

/**
 * The {@link FeedSource} class encapsulates a String value as a URL,
 * and provides a configurable way to add a Google RSS feed compatible
 * URI wrapper as needed, with optional support for pre-sorting fetched
 * data.
 */
public class FeedSource
{
    private String title;
    private String version;
    private Uri url;
    private boolean useGoogleFeed;
    private EntryComparator order;
    
    /**
     * @param json A JSON configuration encoded as
     *
     * <pre>
     * {@code
     *     {
     *         title      : [String] feed name
     *         version    : [String] Google feed API version
     *         url        : [String] feed URI
     *         orderby    : [String] sort field, values;
     *                        - SortField.PubDate
     *                        - SortField.Title
     *         orderdir   : [String] sort direction, values;
     *                        - SortDirection.Ascending
     *                        - SortDirection.Descending
     *     }
     * }
     * </pre>
     */
    public FeedSource(JSONObject json) throws JSONException
    {
        setTitle(JsonUtils.getStringOrNull(json, "title"));
        setVersion(JsonUtils.getStringOrNull(json, "version"));

        // Sorting is configured only when orderby is present. A missing orderdir parses as
        // SortDirection.Default, and an unknown orderby gives a comparator that leaves the order
        // unchanged.
        String sortOrderValue=json.optString("orderby", null);
        String sortDirectionValue=json.optString("orderdir", null);

        if (sortOrderValue != null)
        {
            setOrder(new EntryComparator(EntryComparator.SortField.parse(sortOrderValue), EntryComparator.SortDirection.parse(sortDirectionValue)));
        }

        // Always enabled when built from JSON. Call setUseGoogleFeed(false) to fetch the source
        // URL directly.
        setUseGoogleFeed(true);

        setUrl(Uri.parse(JsonUtils.getStringOrNull(json, "url")));
    }

    private static Uri toGoogleFeedUri(Uri url, String version)
    {
        url.toString();
        String s;
        try
        {
            // The whole source URL becomes a single percent-encoded q value. For example,
            // "a=1&b=2" encodes as "a%3D1%26b%3D2", so its own query parameters are not split out.
            s=URLEncoder.encode(url.toString(), "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new IllegalArgumentException("UTF-8 character encoding not found!?");
        }
        // num=100 requests up to 100 entries. A null version is formatted as the text "null".
        return Uri.parse(String.format("https://ajax.googleapis.com/ajax/services/feed/load?v=%s&num=100&q=%s", version, s));
    }

    public void setVersion(String version)
    {
        this.version=version;
    }

    public String getTitle()
    {
        return title;
    }

    /**
     * Wraps the RSS source entry URI as a Google RSS feed URI if the Google feed is in use.
     * @return The URI from which the RSS feed data can be fetched.
     */
    public Uri getFetchUri()
    {
        // Built on each call from the current url and version, so later setter calls take effect.
        if (useGoogleFeed)
        {
            return toGoogleFeedUri(url, this.version);
        }
        else
        {
            return url;
        }
    }

    public boolean isUseGoogleFeed()
    {
        return useGoogleFeed;
    }

    /**
     * Null when no orderby was configured.
     */
    public EntryComparator getOrder()
    {
        return order;
    }

    public void setTitle(String title)
    {
        this.title=title;
    }

    public void setUseGoogleFeed(boolean useGoogleFeed)
    {
        this.useGoogleFeed=useGoogleFeed;
    }

    public void setUrl(Uri url)
    {
        this.url=url;
    }

    public Uri getUrl()
    {
        return url;
    }

    public void setOrder(EntryComparator order)
    {
        this.order=order;
    }
}
