package se.evrivik.lib.mfr.rss;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import se.evrivik.lib.common.JsonUtils;
import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.common.json.JsonDataFactory;
import se.evrivik.lib.common.xml.XmlDataFactory;
import se.evrivik.lib.messenger.MfrViewIds;

/**
 * {@link FeedItem} models a single RSS feed item, with a {@link Date}, a title an optional
 * description and one link URI containing a 'read more..' web site address.
 * <p>
 * {@link FeedItem} also implements common utility methods needed to provide host-compatible
 * JSON and XML service data parsing, but the object data is publicly accessible and can be
 * potentially crafted by application code.
 * <p>
 * The {@link #bindViews(View, Context)} method can be used to apply entry data onto GUI views.
 *
 * @see FeedParser
 * @see XmlParser
 */
public class FeedItem
{
    /**
     * XML RSS and Atom entries parser
     */
    public static class XmlParser implements XmlDataFactory<FeedItem>
    {
        // Date formats tried in order, e.g. Sat, 07 Sep 2002 00:00:01 GMT
        private final static SimpleDateFormat rfc822Format=new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        /**
         * Patterns are tried in declaration order and the first successful parse wins.
         * parse(String) does not need to consume the whole input, so trailing text after the zone
         * is ignored.
         */
        private final static SimpleDateFormat rfc822TwoDigitYearFormat=new SimpleDateFormat("EEE, dd MMM yy HH:mm:ss z", Locale.US);
        private final static SimpleDateFormat rfc822NoSecondsFormat=new SimpleDateFormat("EEE, dd MMM yyyy HH:mm z", Locale.US);
        private final static SimpleDateFormat rfc822ShortFormat=new SimpleDateFormat("EEE, dd MMM yy HH:mm z", Locale.US);
        /**
         * The 'z' pattern accepts an RFC 822 offset such as +0200, but not "Z" or "+02:00". The
         * input is rewritten before parsing for that reason.
         */
        private final static SimpleDateFormat isoFormat=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz", Locale.US);
        /**
         * Without a zone, the time is read in the default time zone of the running platform.
         */
        private final static SimpleDateFormat isoNoZoneFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        /**
         * Returns null for null input or when none of the formats match.
         */
        private Date parseDate(String date)
        {
            if (date == null)
            {
                return null;
            }
            else
            {
                try
                {
                    return rfc822Format.parse(date);
                }
                catch (ParseException pex)
                {
                    try
                    {
                        return rfc822TwoDigitYearFormat.parse(date);
                    }
                    catch (ParseException pex2)
                    {
                        try
                        {
                            return rfc822NoSecondsFormat.parse(date);
                        }
                        catch (ParseException pex5)
                        {
                            try
                            {
                                return rfc822ShortFormat.parse(date);
                            }
                            catch (ParseException pex6)
                            {
                                try
                                {
                                    // For example, "2016-04-05T12:20:20Z" becomes
                                    // "2016-04-05T12:20:20+0000", and "...+02:00" becomes
                                    // "...+0200".
                                    return isoFormat.parse(date.replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d{2}):(\\d{2})$", "$1$2"));
                                }
                                catch (ParseException pex8)
                                {
                                    try
                                    {
                                        return isoNoZoneFormat.parse(date);
                                    }
                                    catch (ParseException pex9)
                                    {
                                        // No known format matched
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return null;
        }

        /**
         * @param data XML encoded RSS or Atom entries
         * @return Parsed entries, empty if the data contains no entries
         * @throws IOException if the entries parsing failed
         */
        @Override
        public List<FeedItem> parseList(String data) throws IOException
        {
            try
            {
                ArrayList<FeedItem> ret=new ArrayList<>();
                // A new factory is created per call. The feature settings below therefore apply
                // only to this parse.
                DocumentBuilderFactory docBuilderFactory=DocumentBuilderFactory.newInstance();

                // Do not resolve external entities; unsupported features are skipped
                for (String feature : new String[]{"http://xml.org/sax/features/external-general-entities", "http://xml.org/sax/features/external-parameter-entities"})
                {
                    try
                    {
                        docBuilderFactory.setFeature(feature, false);
                    }
                    catch (ParserConfigurationException ignored)
                    {
                    }
                }

                DocumentBuilder docBuilder=docBuilderFactory.newDocumentBuilder();

                Document document=docBuilder.parse(new InputSource(new StringReader(data)));

                Element root=document.getDocumentElement();
                // Only direct children of the root are searched, so items must sit at
                // <rss><channel><item>. The factory is not namespace aware, so prefixed tag names
                // do not match.
                List<Element> channels=getChildElements(root, "channel"); // <rss><channel>

                // RSS takes precedence. Atom is tried only when the root has no channel child, so
                // an RSS document with empty channels returns an empty list.
                if (!channels.isEmpty())
                {
                    for (Element channel : channels)
                    {
                        List<Element> items=getChildElements(channel, "item");

                        for (Element item : items) ret.add(toFeedItem(item));
                    }
                }
                else
                {
                    Logger.warn("No RSS channel entries in data, trying Atom format.");
                    List<Element> items=getChildElements(root, "entry"); // <feed><entry>, Atom

                    if (!items.isEmpty())
                    {
                        for (Element item : items) ret.add(toFeedItem(item));
                    }
                    else
                    {
                        Logger.warn("No XML Atom entries in data either, giving up.");
                    }
                }
                // An empty list means no entries were found, which is not treated as an error.
                return ret;
            }
            catch (Exception ex)
            {
                // Any parsing failure, runtime exceptions included, is reported as an IOException
                throw new IOException(ex);
            }
        }

        /**
         * @param parent      The parent {@link Node} from which direct child {@link Element}s
         *                    will be extracted.
         * @param elementName {@link Element}s nameString filter, only child elements matching the
         *                    filter will be returned.
         * @return The list of child elements filtered on the elementName value, note that
         * text nodes will be excluded.
         */
        private List<Element> getChildElements(Node parent, String elementName)
        {
            // Only direct children with an exact, case-sensitive tag match are returned, in
            // document order.
            ArrayList<Element> ret=new ArrayList<>();

            NodeList nodes=parent.getChildNodes();

            for (int i=0; i < nodes.getLength(); i++)
            {
                Node node=nodes.item(i);

                if (!(node instanceof Element)) continue;

                Element child=(Element) node;

                if (child.getTagName().equals(elementName))
                {
                    ret.add(child);
                }
            }
            return ret;
        }

        /**
         * Extracts the value of the attribute matching the elementName filter, or otherwise the
         * text content of the last child {@link Element} matching the same filter.
         *
         * @param parent      The {@link Element} from which data is to be extracted.
         * @param elementName The data field identifier, either a sub-element name String, or an attribute name String.
         * @return The data value. {@code null} if the requested field was not found.
         */
        private String getElementText(Element parent, String elementName)
        {
            String ret;

            // An attribute of the same name takes precedence over any child element.
            if (parent.hasAttribute(elementName))
            {
                ret=parent.getAttribute(elementName);
            }
            else
            {
                ret=null;

                // When several children match, the last one's text wins. An empty element gives ""
                // rather than null.
                for (Element child : getChildElements(parent, elementName))
                {
                    String text=child.getTextContent();
                    if (text != null) ret=text;
                }
            }
            return ret;
        }

        /**
         * Map an XML element to an {@link FeedItem} instance.
         *
         * @param element XML event item element
         * @return item populated with values from the item element
         */
        private FeedItem toFeedItem(Element element)
        {
            FeedItem ret=new FeedItem();

            // RSS <description>, or Atom <summary> as fallback
            String description=getElementText(element, "description");
            // Summary is used only when no description exists at all. An empty <description/>
            // gives "" and stops the fallback.
            if (description == null) description=getElementText(element, "summary");

            description=shared.lib.util.core.CommonUtils.decode(description);

            ret.setDescription(description);

            // Atom can contain multiple links, and RSS usually does not
            String link=getElementText(element, "link"); // <link>*</link>
            // An Atom <link href="..."/> has empty text content and yields "" rather than null,
            // hence the emptiness test.
            if (TextUtils.isEmpty(link)) // Atom <link href="thisLink"/>
            {
                List<Element> links=getChildElements(element, "link");
                // Only the first link's href is used. If that link has no href, link becomes null
                // and no link is set.
                if (!links.isEmpty()) link=getElementText(links.get(0), "href");
            }
            if (link != null) ret.setLink(Uri.parse(link));

            // The first element present wins. For Atom, "updated" is preferred over "published",
            // so an entry carrying both shows its update time.
            String published=getElementText(element, "pubDate");
            {
                if (published == null) published=getElementText(element, "updated");
                if (published == null) published=getElementText(element, "published");
                if (published == null) published=getElementText(element, "issued");
                if (published == null) published=getElementText(element, "modified");
            }
            // A date that no format accepts leaves the published date null.
            ret.setPublishedDate(parseDate(published));

            String title=getElementText(element, "title");

            title=shared.lib.util.core.CommonUtils.decode(title);
            ret.setTitle(title);
            return ret;
        }
    }

    /**
     * Shared instance, created on the first getParser call.
     */
    private static JsonDataFactory<FeedItem> parser;
    /**
     * Returns a new parser on every call.
     */
    public static XmlDataFactory<FeedItem> createXmlParser()
    {
        return new XmlParser();
    }
    // e.g. Tue, 05 Apr 2016 12:20:20 GMT
    private static final SimpleDateFormat rfc822Format=new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);

    public FeedItem()
    {
    }

    /**
     * Loads values from the provided JSON structure.
     *
     * <pre>
     * {@code
     * {
     *     title          - [String] Title text
     *     link           - [String] Link URI
     *     contentSnippet - [String] Summary text
     *     content        - [String] Used when contentSnippet is missing
     *     publishedDate  - [String] Date in RFC 822 format [EEE, dd MMM yyyy HH:mm:ss z]
     * }
     * }
     * </pre>
     *
     * @param json object to de-serialize the properties of this class from
     */
    public FeedItem(JSONObject json) throws JSONException
    {
        this.title=JsonUtils.getStringOrNull(json, "title");

        String linkValue=JsonUtils.getStringOrNull(json, "link");
        if (linkValue != null) this.link=Uri.parse(linkValue);

        // Prefer the snippet, fall back to the full content
        this.description=JsonUtils.getStringOrNull(json, "contentSnippet");

        // The full content is read only when the snippet lookup gives null.
        if (this.description == null)
        {
            this.description=JsonUtils.getStringOrNull(json, "content");
        }

        try
        {
            String pubDate=JsonUtils.getStringOrNull(json, "publishedDate");

            if (pubDate != null) this.publishedDate=rfc822Format.parse(pubDate);
        }
        catch (ParseException pex)
        {
            // The published date is left unset
        }
    }

    public String getDescription()
    {
        return description;
    }
    public void setDescription(String description)
    {
        this.description=description;
    }

    public void setLink(Uri link)
    {
        this.link=link;
    }

    public void setTitle(String title)
    {
        this.title=title;
    }

    public Uri getLink()
    {
        return link;
    }

    public Date getPublishedDate()
    {
        return publishedDate;
    }

    public void setPublishedDate(Date publishedDate)
    {
        this.publishedDate=publishedDate;
    }

    public String getTitle()
    {
        return title;
    }

    private String title;
    private Uri link;
    private String description;
    private Date publishedDate;

    /**
     * Applies the feed item data text and properties onto view elements identified by the
     * {@code MfrViewIds} identification constants.
     *
     * @param in      Root View from which View elements are going to be searched.
     * @param context Published date is formatted using the {@link Context}-sensitive date format
     *                method.
     */
    public void bindViews(View in, Context context)
    {
        TextView view;

        view=((TextView) in.findViewById(MfrViewIds.title));
        if (view != null) view.setText(getTitle());

        view=((TextView) in.findViewById(MfrViewIds.description));
        if (view != null) view.setText(getDescription());

        view=((TextView) in.findViewById(MfrViewIds.published_date));

        // With no date the view text is cleared, so a reused view does not keep an earlier item's
        // date.
        if (view != null)
        {
            Date pubDate=getPublishedDate();
            view.setText(pubDate != null ? formatDate(context, pubDate) : null);
        }
    }

    /**
     * Formats the published date for display.
     *
     * @param context needed for the android-way of formatting the date
     * @param date    The news item published date, may be {@code null}.
     * @return The formatted date text
     */
    private CharSequence formatDate(Context context, Date date)
    {
        // Appends a trailing space to the formatted date. A null date gives "".
        return date != null ? DateFormat.getDateFormat(context).format(date) + " " : "";
    }

    public static JsonDataFactory<FeedItem> getParser()
    {
        if (parser == null) parser=new FeedParser();
        return parser;
    }
}
