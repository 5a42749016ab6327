/*
 * Keeps HTTP cookies across app restarts. An in-memory store from a new CookieManager answers
 * every lookup. Alongside it, a map records each persistent cookie with the URI it was added for
 * and an absolute expiry time. Changes update both; add and removeAll always rewrite the whole map
 * as one JSON array string in SharedPreferences, and remove does so only when a stored entry went
 * away. The constructor reads that string back once and skips entries that have already expired.
 * Every public method is synchronized on the store.
 */
package se.evrivik.lib.common.net;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.evrivik.lib.common.log.Logger;

/**
 * Cookie store kept in the shared preferences of the given name, so that
 * cookies survive a restart of the app.
 */
public class NetCookieStore implements CookieStore
{
    private static final String KEY_COOKIES = "cookies";

    private final SharedPreferences preferences;

    /**
     * Answers get, getCookies and getURIs, including the URI matching; the entries map only feeds
     * persistence.
     */
    private final CookieStore memory = new CookieManager().getCookieStore();

    // Cookie -> (URI it was added for, or null; expiry time in ms, or -1 for none)
    private final Map<HttpCookie, Object[]> entries = new HashMap<HttpCookie, Object[]>();

    public NetCookieStore(Context context, String name)
    {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        // Runs once, before the store can be handed to anyone else.
        load();
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie)
    {
        memory.add(uri, cookie);
        // Removing first matters, because HashMap.put on an equal key keeps the old key object, so
        // the stored cookie would keep its old value.
        entries.remove(cookie); // equal cookie (name, domain, path) is replaced
        // A max-age of 0 asks for deletion, so such a cookie is not persisted; a negative max-age
        // is stored as -1, meaning no expiry.
        if (cookie.getMaxAge() != 0)
        {
            // For example, a max-age of 3600 s at time T gives T + 3,600,000 ms.
            long expires = cookie.getMaxAge() < 0 ? -1 : System.currentTimeMillis() + cookie.getMaxAge() * 1000;
            entries.put(cookie, new Object[] { uri, expires });
        }
        save();
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri)
    {
        return memory.get(uri);
    }

    @Override
    public synchronized List<HttpCookie> getCookies()
    {
        return memory.getCookies();
    }

    @Override
    public synchronized List<URI> getURIs()
    {
        return memory.getURIs();
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie)
    {
        boolean removed = memory.remove(uri, cookie);
        // Rewrites preferences only when a persisted entry was actually dropped.
        if (entries.remove(cookie) != null) save();
        return removed;
    }

    @Override
    public synchronized boolean removeAll()
    {
        boolean removed = memory.removeAll();
        entries.clear();
        save();
        return removed;
    }

    private void load()
    {
        final long now = System.currentTimeMillis();
        try
        {
            // A missing key reads as an empty array, so a first run loads nothing.
            final JSONArray list = new JSONArray(preferences.getString(KEY_COOKIES, "[]"));
            for (int i = 0; i < list.length(); i++)
            {
                final JSONObject o = list.getJSONObject(i);
                final long expires = o.getLong("expires");
                // Entries with -1 are always loaded; timed ones at or past now are skipped.
                if (expires >= 0 && expires <= now) continue;

                final HttpCookie cookie = new HttpCookie(o.getString("name"), o.getString("value"));
                cookie.setVersion(o.getInt("version"));
                cookie.setDomain(o.isNull("domain") ? null : o.getString("domain"));
                cookie.setPath(o.isNull("path") ? null : o.getString("path"));
                cookie.setSecure(o.getBoolean("secure"));
                cookie.setHttpOnly(o.getBoolean("httpOnly"));
                // Turns the stored instant back into whole seconds left, rounded down: an expiry
                // 90,500 ms ahead gives a max-age of 90.
                cookie.setMaxAge(expires < 0 ? -1 : (expires - now) / 1000);
                final URI uri = o.isNull("uri") ? null : URI.create(o.getString("uri"));

                memory.add(uri, cookie);
                entries.put(cookie, new Object[] { uri, expires });
            }
        }
        catch (JSONException | IllegalArgumentException e)
        {
            // A bad entry ends the loop, but cookies read before it stay loaded.
            Logger.warn("Could not read the stored cookies", e);
        }
    }

    private void save()
    {
        final JSONArray list = new JSONArray();
        try
        {
            for (Map.Entry<HttpCookie, Object[]> e : new ArrayList<Map.Entry<HttpCookie, Object[]>>(entries.entrySet()))
            {
                final HttpCookie cookie = e.getKey();
                // hasExpired uses the cookie's own creation time and max-age; expired cookies are
                // left out of the JSON but stay in entries.
                if (cookie.hasExpired()) continue;

                final JSONObject o = new JSONObject();
                o.put("uri", e.getValue()[0] != null ? e.getValue()[0].toString() : JSONObject.NULL);
                o.put("expires", e.getValue()[1]);
                o.put("name", cookie.getName());
                o.put("value", cookie.getValue());
                o.put("version", cookie.getVersion());
                o.put("domain", cookie.getDomain() != null ? cookie.getDomain() : JSONObject.NULL);
                o.put("path", cookie.getPath() != null ? cookie.getPath() : JSONObject.NULL);
                o.put("secure", cookie.getSecure());
                o.put("httpOnly", cookie.isHttpOnly());
                list.put(o);
            }
        }
        catch (JSONException ex)
        {
            Logger.warn("Could not store the cookies", ex);
            // On a JSON error nothing is written, so the previously stored string remains.
            return;
        }
        // apply() writes in the background and does not wait for the disk.
        preferences.edit().putString(KEY_COOKIES, list.toString()).apply();
    }
}
