/*
 * Reads one film entry of the library JSON into a title, description, timestamp, duration in
 * seconds, language, an optional splash image loader and a map of stream URLs by kind.
 * createParser wraps the constructor in a JsonListFactory over the document's "items" array and
 * hands each item the render size used to scale its splash. Missing fields fall back: title and
 * lang to "", duration to 0, timestamp and splash to null. A stream kind that is absent or empty
 * is left out of the map.
 */
package se.evrivik.lib.mobizoft;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import se.evrivik.lib.common.JsonUtils;
import se.evrivik.lib.common.json.JsonListFactory;
import se.evrivik.lib.common.net.BitmapLoader;
import se.evrivik.lib.common.net.DataFactory;

/**
 * One film of the Mobizoft media library.
 * <p>
 * The library document is {"items":[{"title","description","timestamp":"yyyy-MM-dd'T'HH:mm:ss","duration":seconds,
 * "lang","splash":image url,"urls":{"hls":url,"mp4":url}}]}.
 */
public class MediaItem {

    /**
     * The kinds of stream an item may offer, in the order players are tried.
     */
    public enum UrlType {
        HLS("hls", "application/x-mpegURL"),
        MP4("mp4", "video/mp4");

        private final String key;
        private final String mimeType;

        UrlType(String key, String mimeType) {
            this.key = key;
            this.mimeType = mimeType;
        }

        public String getMimeType() {
            return mimeType;
        }
    }

    /**
     * A fresh format is made for each parse because SimpleDateFormat keeps mutable state.
     * Locale.US keeps the digits independent of the device locale, and since no zone is set, times
     * are read in the device's default zone.
     */
    private static SimpleDateFormat createDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    }

    private String title;
    private String description;
    private Date timestamp;
    private long duration;
    private String lang;
    private BitmapLoader splash;
    /**
     * EnumMap keeps its entries in UrlType declaration order. Only kinds with a non-empty URL are
     * stored, so getUrl returns null for the rest.
     */
    private final Map<UrlType, String> urls = new EnumMap<>(UrlType.class);

    public MediaItem(JSONObject json, int renderWidth, int renderHeight) throws JSONException {
        title = json.optString("title", "");
        description = JsonUtils.getStringOrNull(json, "description");
        lang = json.optString("lang", "");
        duration = json.optLong("duration", 0);
        final String time = JsonUtils.getStringOrNull(json, "timestamp");
        if (time != null) {
            try {
                // A value that does not match the pattern, such as one without the 'T' time part,
                // is dropped and leaves timestamp null.
                timestamp = createDateFormat().parse(time);
            } catch (ParseException ignore) {
            }
        }
        final String splashUrl = JsonUtils.getStringOrNull(json, "splash");
        // A null or empty splash creates no loader, so getSplash then returns null.
        if (!TextUtils.isEmpty(splashUrl)) {
            splash = new BitmapLoader(Uri.parse(splashUrl), renderWidth, renderHeight);
        }
        final JSONObject urlsJson = json.optJSONObject("urls");
        if (urlsJson != null) {
            // Each kind is looked up by its key, "hls" or "mp4", in the "urls" object.
            for (UrlType type : UrlType.values()) {
                final String url = JsonUtils.getStringOrNull(urlsJson, type.key);
                if (!TextUtils.isEmpty(url)) {
                    urls.put(type, url);
                }
            }
        }
    }

    /**
     * Creates the parser of the library document; splash images are scaled to the given size.
     */
    public static DataFactory<MediaItem> createParser(final int renderWidth, final int renderHeight) {
        return new JsonListFactory<MediaItem>("items") {
            @Override
            public MediaItem parseItem(JSONObject item) throws JSONException {
                return new MediaItem(item, renderWidth, renderHeight);
            }
        };
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    /**
     * Length in seconds.
     */
    public long getDuration() {
        return duration;
    }

    public String getLang() {
        return lang;
    }

    public BitmapLoader getSplash() {
        return splash;
    }

    /**
     * The url of the given stream kind, or null if the item has none.
     */
    public String getUrl(UrlType type) {
        return urls.get(type);
    }
}
