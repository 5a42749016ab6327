package se.evrivik.lib.mfr.plugin;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import se.evrivik.lib.common.JsonUtils;
import se.evrivik.lib.messenger.MfrViewIds;
import se.evrivik.lib.messenger.PluginFragment;
import se.evrivik.lib.mfr.auth.PluginDescriptor;
import se.evrivik.lib.mfr.category.Categorized;
import se.evrivik.lib.mfr.transaction.Guid;
import se.evrivik.lib.mfr.transaction.Payload;

/**
 * An item of the plugin configuration: what the menus show of it and which screen it opens.
 * <p>
 * Its base fields are read from the item's "Plugin" object, its launch conditions from "Launchcondition" and the
 * options of its type from "Pluginvalue".
 */
public class Plugin implements Payload, Categorized {

    /** Appearance mask bits. */
    public static final int APPEARANCE_MENU = 1;
    public static final int APPEARANCE_GRID = 2;
    public static final int APPEARANCE_SETTINGS = 4;

    private JSONObject json;
    private String id;
    private String title;
    private String description;
    private String iconLabel;
    private String categoryName;
    private int listIndex;
    private Uri iconUri;
    private Uri backgroundUri;
    private int backgroundColor;
    private float iconCornerRadius;
    private int appearanceMask = APPEARANCE_MENU | APPEARANCE_GRID;
    private boolean homeScreen;
    private boolean active;
    private boolean favoriteByDefault;
    private boolean lockedFavorite;
    private boolean excludedFromFavorites;
    private boolean hidden;
    private boolean ready;
    private boolean marked;
    private boolean settings;
    private List<PluginDescriptor> launchConditions = new ArrayList<>();
    private ImagePlugin iconImage;
    private ImagePlugin backgroundImage;

    public Plugin() {
    }

    public Plugin(JSONObject item, Uri serverBase) throws JSONException {
        json = item;
        final JSONObject base = item.getJSONObject("Plugin");
        id = base.getString("id");
        title = JsonUtils.getStringOrNull(base, "title");
        description = JsonUtils.getStringOrNull(base, "description");
        iconLabel = JsonUtils.getStringOrNull(base, "icon_label");
        if (iconLabel == null) {
            iconLabel = title;
        }
        categoryName = JsonUtils.getStringOrNull(base, "category");
        listIndex = base.optInt("list_index", 0);
        iconUri = resolve(serverBase, JsonUtils.getStringOrNull(base, "icon"));
        backgroundUri = resolve(serverBase, JsonUtils.getStringOrNull(base, "background"));
        final String color = JsonUtils.getStringOrNull(base, "bg_color");
        backgroundColor = TextUtils.isEmpty(color) ? 0 : android.graphics.Color.parseColor(color);
        iconCornerRadius = (float) base.optDouble("icon_corner_radius", 0);
        appearanceMask = base.optInt("appearance", appearanceMask);
        homeScreen = base.optInt("home_screen", 0) != 0;
        active = base.optInt("start_screen", 0) != 0;
        favoriteByDefault = base.optInt("favorite", 0) != 0;
        lockedFavorite = base.optInt("favorite_locked", 0) != 0;
        excludedFromFavorites = base.optInt("favorite_excluded", 0) != 0;
        hidden = base.optInt("hidden", 0) != 0;
        ready = base.optInt("ready", 0) != 0;
        marked = base.optInt("marked", 0) != 0;
        settings = base.optInt("settings", 0) != 0;
        final JSONArray conditions = item.optJSONArray("Launchcondition");
        for (int i = 0; conditions != null && i < conditions.length(); i++) {
            launchConditions.add(new PluginDescriptor(conditions.getJSONObject(i)));
        }
        final JSONArray options = item.optJSONArray("Pluginvalue");
        parseOptions(options != null ? options : new JSONArray());
    }

    private static Uri resolve(Uri serverBase, String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        final Uri uri = Uri.parse(value);
        if (uri.isAbsolute() || serverBase == null) {
            return uri;
        }
        final String base = serverBase.toString();
        return Uri.parse(base.endsWith("/") || value.startsWith("/") ? base + value : base + "/" + value);
    }

    /** Reads the options of this plugin's type; the base type has none. */
    protected void parseOptions(JSONArray options) throws JSONException {
    }

    public static Uri getUri(JSONObject object, String name) throws JSONException {
        final String value = JsonUtils.getStringOrNull(object, name);
        return TextUtils.isEmpty(value) ? null : Uri.parse(value);
    }

    public static int getMinSdkVersion() {
        return 1;
    }

    /** The configuration item this plugin was read from. */
    public String toJson() {
        return json == null ? null : json.toString();
    }

    public boolean contentEquals(Plugin other) {
        return other != null && getClass() == other.getClass()
                && TextUtils.equals(toJson(), other.toJson());
    }

    /** Copies the base fields of source; true if any changed. */
    public boolean updateFrom(Plugin source) {
        final boolean changed = !TextUtils.equals(toJson(), source.toJson());
        json = source.json;
        id = source.id;
        title = source.title;
        description = source.description;
        iconLabel = source.iconLabel;
        categoryName = source.categoryName;
        listIndex = source.listIndex;
        iconUri = source.iconUri;
        backgroundUri = source.backgroundUri;
        backgroundColor = source.backgroundColor;
        iconCornerRadius = source.iconCornerRadius;
        appearanceMask = source.appearanceMask;
        homeScreen = source.homeScreen;
        active = source.active;
        favoriteByDefault = source.favoriteByDefault;
        lockedFavorite = source.lockedFavorite;
        excludedFromFavorites = source.excludedFromFavorites;
        hidden = source.hidden;
        ready = source.ready;
        marked = source.marked;
        settings = source.settings;
        launchConditions = source.launchConditions;
        return changed;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getIconLabel() {
        return iconLabel;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String getCategoryName() {
        return categoryName;
    }

    public int getListIndex() {
        return listIndex;
    }

    public Uri getIconUri() {
        return iconUri;
    }

    public Uri getBackgroundUri() {
        return backgroundUri;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public float getIconCornerRadius() {
        return iconCornerRadius;
    }

    public int getAppearanceMask() {
        return appearanceMask;
    }

    public ImagePlugin getIconImage() {
        return iconImage;
    }

    public void setIcon(ImagePlugin icon) {
        iconImage = icon;
    }

    public ImagePlugin getBackgroundImage() {
        return backgroundImage;
    }

    public void setBackground(ImagePlugin background) {
        backgroundImage = background;
    }

    /**
     * Shows or hides the icon and background views of a menu element and gives its image area this plugin's
     * background colour, rounded by the plugin's corner radius (or the given one).
     */
    public void bindView(View view, boolean showIcon, boolean showBackground, float cornerRadius, float size) {
        final View icon = view.findViewById(MfrViewIds.plugin_icon);
        if (icon != null) {
            icon.setVisibility(showIcon ? View.VISIBLE : View.GONE);
        }
        final View background = view.findViewById(MfrViewIds.plugin_background_image);
        if (background != null) {
            background.setVisibility(showBackground ? View.VISIBLE : View.GONE);
        }
        final View image = view.findViewById(MfrViewIds.plugin_image);
        if (image != null && showIcon) {
            applyBackground(image, size, backgroundColor != 0, backgroundColor,
                    iconCornerRadius > 0 ? iconCornerRadius : cornerRadius, 0);
        }
    }

    /** The side of the square image that fits in the given area less its paddings. */
    public static float getBackgroundSize(float width, float height, float paddingTop, float paddingBottom,
                                              float paddingLeft, float paddingRight) {
        return Math.min(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom);
    }

    /**
     * Gives target a background of the given colour (defaultColor when it is 0), with corners rounded by radius
     * (a fraction of size, if below 1) when rounded; without rounding or colour the background is removed.
     */
    public static void applyBackground(View target, float size, boolean rounded, int color, float radius,
                                       int defaultColor) {
        final int fill = color != 0 ? color : defaultColor;
        if (fill == 0 && !rounded) {
            target.setBackground(null);
            return;
        }
        final GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        if (rounded) {
            drawable.setCornerRadius(radius < 1 ? radius * size : radius);
        }
        target.setBackground(drawable);
    }

    public boolean isHomeScreen() {
        return homeScreen;
    }

    public void setHomeScreen(boolean homeScreen) {
        this.homeScreen = homeScreen;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isShownInMenu() {
        return (appearanceMask & APPEARANCE_MENU) != 0;
    }

    public boolean isShownInGrid() {
        return (appearanceMask & APPEARANCE_GRID) != 0;
    }

    public boolean isShownInSettings() {
        return (appearanceMask & APPEARANCE_SETTINGS) != 0;
    }

    public boolean isFavoriteByDefault() {
        return favoriteByDefault;
    }

    public boolean isLockedFavorite() {
        return lockedFavorite;
    }

    public boolean isExcludedFromFavorites() {
        return lockedFavorite || excludedFromFavorites;
    }

    /** True if the plugin is listed for picking favourites (a locked favourite is listed without its check box). */
    public boolean isPickable() {
        return !excludedFromFavorites;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isMarked() {
        return marked;
    }

    public boolean hasSettings() {
        return settings;
    }

    public boolean isMenu() {
        return false;
    }

    public boolean isTopLevel() {
        return false;
    }

    public boolean isLaunchable() {
        return true;
    }

    public boolean hasUserInterface() {
        return true;
    }

    public boolean isRegionBased() {
        return false;
    }

    /** The auth plugins that must be logged in before this plugin opens. */
    public List<PluginDescriptor> getLaunchConditions() {
        return launchConditions;
    }

    /** Key of the transactions made for this plugin. */
    public Guid getGuid() {
        return id == null ? null : Guid.create("plugin", id);
    }

    /** Called when the plugin joins the loaded plugin list. */
    public void onAdded() {
    }

    /** Called when the plugin leaves the loaded plugin list. */
    public void onRemoved() {
    }

    /** The intent of a plugin that opens outside the app; null for one with a fragment. */
    public Intent resolveIntent(Context context) {
        return null;
    }

    /** The fragment for the arguments' view_type: 0 main, 1 secondary (settings), others typed. */
    public PluginFragment<? extends Plugin> createFragment(Bundle args) {
        final int viewType = args == null ? 0 : args.getInt("view_type", 0);
        switch (viewType) {
            case 0:
                return createFragment();
            case 1:
                return createSecondaryFragment();
            default:
                return createFragmentOfType(viewType);
        }
    }

    public PluginFragment<? extends Plugin> createFragment() {
        return null;
    }

    public PluginFragment<? extends Plugin> createSecondaryFragment() {
        return null;
    }

    public PluginFragment<? extends Plugin> createFragmentOfType(int viewType) {
        return null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + id + ", " + title + ")";
    }
}
