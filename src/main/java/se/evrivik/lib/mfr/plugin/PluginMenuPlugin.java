/*
 * Abstract base for plugins that present a menu of other plugins. setParams resets three flags to
 * on, on and off, then reads icon_enabled, icon_bg_enabled and favorites_enabled as integers from
 * the params JSON. Subclasses decode their own flags after calling it. isMenu reports true for
 * every subclass.
 */
package se.evrivik.lib.mfr.plugin;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.log.Logger;

public abstract class PluginMenuPlugin extends CategoryActionPlugin {

    private boolean iconEnabled;
    private boolean iconBgEnabled;
    private boolean alternateLayout;

    public PluginMenuPlugin() {
    }

    public boolean isIconBgEnabled() {
        return iconBgEnabled;
    }

    public boolean isIconEnabled() {
        return iconEnabled;
    }

    /** True if this menu shows only the ready plugins the user keeps as favourites. */
    public boolean usesAlternateLayout() {
        return alternateLayout;
    }


    @Override
    public void setParams(String params) {
        super.setParams(params);
        iconEnabled = true;
        iconBgEnabled = true;
        // Defaults are reapplied on every call, so removing a key from params reverts its flag.
        alternateLayout = false;
        if (!TextUtils.isEmpty(params)) {
            try {
                final JSONObject json = new JSONObject(params);
                if (json.has("icon_enabled")) {
                    iconEnabled = json.getInt("icon_enabled") != 0;
                }
                if (json.has("icon_bg_enabled")) {
                    iconBgEnabled = json.getInt("icon_bg_enabled") != 0;
                }
                if (json.has("favorites_enabled")) {
                    // The favorites_enabled key sets alternateLayout; {"favorites_enabled":2} also
                    // gives true, since any non-zero value counts.
                    alternateLayout = json.getInt("favorites_enabled") != 0;
                }
            } catch (Exception exc) {
                // After a parse error, flags read before the failing key keep their parsed values
                // and the rest keep their defaults.
                Logger.error("Plugin " + getId() + " could not parse parameters: " + params,
                        exc);
            }
        }
    }

    public PluginMenuPlugin(JSONObject json, Uri defaultUrl) throws JSONException {
        super(json, defaultUrl);
    }


    @Override
    public boolean isMenu() {
        return true;
    }

}
