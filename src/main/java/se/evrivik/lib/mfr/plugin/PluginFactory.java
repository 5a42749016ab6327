/*
 * Builds Plugin objects from JSON items. parseItem hands each item to parsePlugin, which reads the
 * plugin type name and then either constructs external and web app plugins directly or, for auth
 * and internal plugins, does four steps: it reads an option value from the item's Pluginvalue
 * array, asks the registered resolvers for a class, checks the device SDK level against that
 * class's minimum, and instantiates the class through its (JSONObject, Uri) constructor. The
 * resolver lists are shared state set through the setters, and until they are set, auth and
 * internal items resolve to no class. Several failures yield null instead of an exception, so
 * callers must expect null plugins.
 */
package se.evrivik.lib.mfr.plugin;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.JsonUtils;
import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.common.json.JsonListFactory;
import se.evrivik.lib.messenger.MfrApplication;
import se.evrivik.lib.mfr.statistics.StatisticsPlugin;
import se.evrivik.lib.mfr.widget.CarouselPlugin;
import se.evrivik.lib.mfr.widget.WidgetPlugin;

@SuppressWarnings("WeakerAccess")
public class PluginFactory extends JsonListFactory<Plugin> {
    protected final Context context;
    /**
     * Null until setAuthResolvers is called, in which case findAuthPluginClass finds nothing and
     * auth items produce null.
     */
    private List<AuthPluginResolver> authResolvers;
    /**
     * Null until setInternalResolvers is called, in which case internal items produce null.
     */
    private List<InternalPluginResolver> internalResolvers;

    public PluginFactory(Context context) {
        super("plugins");
        this.context = context;
    }

    /**
     * Throws JSONException when Plugintype is missing or its name matches no PluginType; a known
     * type can still give null for AUTH or INTERNAL items.
     */
    public Plugin parsePlugin(JSONObject item) throws JSONException {
        PluginType type;
        String type_name = JsonUtils.getStringOrNull(item.getJSONObject("Plugintype"), "name");
        try {
            // The name from the feed is uppercased before lookup, so "web_app" becomes WEB_APP,
            // and Locale.US keeps that mapping independent of the device locale, for example a
            // Turkish locale's dotted capital I.
            type = PluginType.valueOf(type_name.toUpperCase(Locale.US));
        } catch (IllegalArgumentException ex) {
            // Turns the enum lookup failure into a JSONException so a bad type name is handled
            // like any other malformed JSON.
            throw new JSONException("Unknown plugin type name: " + type_name);
        }

        Plugin plugin = null;
        // The server host is read from the application on every call and passed to each plugin
        // constructor as a Uri.
        final Uri server = Uri.parse(MfrApplication.getInstance().getServerHost());
        // All four PluginType values have a branch, so plugin stays null only when a create method
        // returns null.
        switch (type) {
            case AUTH:
                plugin = createAuthPlugin(item, server);
                break;
            case EXTERNAL:
                plugin = new ExternalPlugin(item, server);
                break;
            case INTERNAL:
                plugin = createInternalPlugin(item, server);
                break;
            case WEB_APP:
                plugin = new WebAppPlugin(item, server);
                break;
        }
        return plugin;
    }

    /**
     * Asks the resolvers in list order and returns the first non-null class, so earlier resolvers
     * take priority for the same key; returns null if the list is unset or no resolver knows the
     * name.
     */
    public Class<? extends InternalPlugin> findInternalPluginClass(String name) {
        if (internalResolvers != null) {
            for (InternalPluginResolver resolver : internalResolvers) {
                final Class<? extends InternalPlugin> resolve = resolver.resolve(name);
                if (null != resolve) {
                    return resolve;
                }
            }
        }
        return null;
    }

    /**
     * Scans the Pluginvalue options and returns the value of the first option whose Pluginoption
     * name uppercases to INTERNAL_APP_ID, or null if none does; throws JSONException if
     * Pluginvalue or an option's Pluginoption is missing.
     */
    protected String findInternalAppId(final JSONObject item) throws JSONException {
        final JSONArray options = item.getJSONArray("Pluginvalue");
        for (int i = 0; i < options.length(); i++) {
            final JSONObject option = options.getJSONObject(i);
            final String name = JsonUtils.getStringOrNull(option.getJSONObject("Pluginoption"), "name");
            try {
                InternalPlugin.InternalOption auth_option = InternalPlugin.InternalOption.valueOf(name.toUpperCase(Locale.US));
                // Any other recognised option name falls out of the switch, and the scan moves on
                // to the next option.
                switch (auth_option) {
                    case INTERNAL_APP_ID:
                        return JsonUtils.getStringOrNull(option, "value");
                }
            } catch (IllegalArgumentException ex) {
                // Unrecognised option names are logged and skipped rather than failing the whole
                // item.
                Logger.warn("Unknown internal plugin option name: " + name, ex);
            }
        }
        return null;
    }

    @Override
    public Plugin parseItem(JSONObject item) throws JSONException {
        return parsePlugin(item);
    }

    /**
     * Invokes a public static getMinSdkVersion found by reflection, where the receiver argument is
     * ignored for a static method. Any failure, such as a non-static method or a null return that
     * cannot unbox, is logged and the base Plugin minimum is used instead.
     */
    protected int readMinSdkVersion(Class<? extends Plugin> pluginClass) {
        int min_version;
        try {
            Method method = pluginClass.getMethod("getMinSdkVersion");
            min_version = (Integer) method.invoke(pluginClass);
        } catch (Exception ex) {
            Logger.error("Could not perform version check for plugin: " + pluginClass.getName(), ex);
            min_version = Plugin.getMinSdkVersion();
        }
        return min_version;
    }

    /**
     * Same scan as findInternalAppId but for AUTH_METHOD; the value is returned exactly as
     * written, so resolver keys must match its case.
     */
    protected String findAuthMethod(final JSONObject item) throws JSONException {
        final JSONArray options = item.getJSONArray("Pluginvalue");
        for (int i = 0; i < options.length(); i++) {
            final JSONObject option = options.getJSONObject(i);
            final String name = JsonUtils.getStringOrNull(option.getJSONObject("Pluginoption"), "name");
            try {
                AuthPlugin.AuthOption auth_option = AuthPlugin.AuthOption.valueOf(name.toUpperCase(Locale.US));
                switch (auth_option) {
                    case AUTH_METHOD:
                        return JsonUtils.getStringOrNull(option, "value");
                }
            } catch (IllegalArgumentException ex) {
                Logger.warn("Unknown auth plugin option name: " + name, ex);
            }
        }
        return null;
    }

    /**
     * Runs method lookup, class resolution, SDK check and construction in that order, and each
     * failure logs and returns null. For example, on SDK 21 with a class minimum of 23, 21 < 23,
     * so the item is skipped.
     */
    protected AuthPlugin createAuthPlugin(JSONObject item, Uri server) throws JSONException {
        final String method = findAuthMethod(item);
        final Class<? extends AuthPlugin> pluginClass = findAuthPluginClass(method);
        if (null == pluginClass) {
            Logger.error("Unhandled auth plugin: '" + method + "'");
            return null;
        }

        final int min_version = readMinSdkVersion(pluginClass);
        if (Build.VERSION.SDK_INT < min_version) {
            Logger.info("Unsupported auth plugin: '" + method + "', insufficient version: " + Build.VERSION.SDK_INT + " < " + min_version);
            return null;
        }

        final Constructor<? extends AuthPlugin> pluginConstructor;
        try {
            // Plugin classes need a public constructor taking (JSONObject, Uri); reflection errors
            // and exceptions thrown by the constructor itself are all caught below.
            pluginConstructor = pluginClass.getConstructor(JSONObject.class, Uri.class);
            return pluginConstructor.newInstance(item, server);
        } catch (Exception ex) {
            Logger.warn("Could not create instance of plugin class: " + pluginClass.getName(), ex);
            return null;
        }
    }

    /**
     * Mirrors createAuthPlugin, keyed by the internal app id instead of the auth method.
     */
    protected InternalPlugin createInternalPlugin(JSONObject item, Uri server) throws JSONException {
        final String id = findInternalAppId(item);

        final Class<? extends InternalPlugin> pluginClass = findInternalPluginClass(id);
        if (null == pluginClass) {
            Logger.error("Unhandled internal plugin: '" + id + "'");
            return null;
        }

        final int min_version = readMinSdkVersion(pluginClass);
        if (Build.VERSION.SDK_INT < min_version) {
            Logger.info("Unsupported internal plugin: '" + id + "', insufficient version: " + Build.VERSION.SDK_INT + " < " + min_version);
            return null;
        }

        final Constructor<? extends InternalPlugin> pluginConstructor;
        try {
            pluginConstructor = pluginClass.getConstructor(JSONObject.class, Uri.class);
            return pluginConstructor.newInstance(item, server);
        } catch (Exception ex) {
            Logger.warn("Could not create instance of plugin class: " + pluginClass.getName(), ex);
            return null;
        }
    }

    /**
     * The list is kept as passed, so later changes to it alter lookups, and its order sets
     * resolver priority.
     */
    public void setAuthResolvers(List<AuthPluginResolver> authResolvers) {
        this.authResolvers = authResolvers;
    }

    public void setInternalResolvers(List<InternalPluginResolver> resolvers) {
        this.internalResolvers = resolvers;
    }

    /**
     * The first non-null match in list order wins; a null list or no match gives null, which
     * createAuthPlugin logs as unhandled.
     */
    protected Class<? extends AuthPlugin> findAuthPluginClass(String name) {
        if (authResolvers != null) {
            for (AuthPluginResolver resolver : authResolvers) {
                final Class<? extends AuthPlugin> resolve = resolver.getAuthPluginClass(name);
                if (null != resolve) {
                    return resolve;
                }
            }
        }
        return null;
    }

    public interface AuthPluginResolver {
        Class<? extends AuthPlugin> getAuthPluginClass(String key);
    }

    public interface InternalPluginResolver {
        Class<? extends InternalPlugin> resolve(String key);
    }

    public static class DefaultAuthPluginResolver implements AuthPluginResolver {
        @Override
        public Class<? extends AuthPlugin> getAuthPluginClass(String key) {
            // Exact, case-sensitive match on the auth method value; any other key returns null so
            // the next resolver can be tried.
            if ("Mfr".equals(key)) {
                return MfrAuthPlugin.class;
            }
            return null;
        }
    }

    /**
     * Maps internal app ids to classes by exact, case-sensitive string match, where keys need not
     * equal class names, for example "Grid" gives PluginGridPlugin; unknown ids return null so
     * later resolvers can answer.
     */
    public static class DefaultInternalPluginResolver implements InternalPluginResolver {
        @Override
        public Class<? extends InternalPlugin> resolve(String key) {
            if ("About".equals(key)) {
                return AboutPlugin.class;
            }
            if ("AuthList".equals(key)) {
                return AuthListPlugin.class;
            }
            if ("BusinessHours".equals(key)) {
                return BusinessHoursPlugin.class;
            }
            if ("Categories".equals(key)) {
                return CategoriesPlugin.class;
            }
            if ("CategoryContents".equals(key)) {
                return CategoryContentsPlugin.class;
            }
            if ("CategoryMap".equals(key)) {
                return CategoryMapPlugin.class;
            }
            if ("Config".equals(key)) {
                return ConfigPlugin.class;
            }
            if ("Contacts".equals(key)) {
                return ContactsPlugin.class;
            }
            if ("Debug".equals(key)) {
                return DebugPlugin.class;
            }
            if ("Grid".equals(key)) {
                return PluginGridPlugin.class;
            }
            if ("InternalMessage".equals(key)) {
                return MsgPlugin.class;
            }
            if ("LoginStartScreen".equals(key)) {
                return LoginStartScreenPlugin.class;
            }
            if ("Message".equals(key)) {
                return SendMessagePlugin.class;
            }
            if ("MfrAuthGen".equals(key)) {
                return MfrAuthGeneratorPlugin.class;
            }
            if ("PickFavorites".equals(key)) {
                return PickFavoritesPlugin.class;
            }
            if ("PluginBgList".equals(key)) {
                return PluginBgListPlugin.class;
            }
            if ("PluginList".equals(key)) {
                return PluginListPlugin.class;
            }
            if ("PluginSettingsList".equals(key)) {
                return PluginSettingsListPlugin.class;
            }
            if ("RSS".equals(key)) {
                return RssPlugin.class;
            }
            if ("Settings".equals(key)) {
                return SettingsPlugin.class;
            }
            if ("Statistics".equals(key)) {
                return StatisticsPlugin.class;
            }
            if ("Widget".equals(key)) {
                return WidgetPlugin.class;
            }
            if ("WidgetCarousel".equals(key)) {
                return CarouselPlugin.class;
            }
            return null;
        }
    }
}
