/*
 * A plugin whose parameters are a JSON object holding a "widgets" array, where each entry names a
 * plugin id and an optional view type. setParams parses the array into CarouselItem objects, and
 * createFragment returns a new CarouselFragment. A parse failure is logged and, like a missing,
 * empty or unparsable configuration or an empty array, ends in an IllegalArgumentException, so
 * setParams only returns normally with at least one item.
 */
package se.evrivik.lib.mfr.widget;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.mfr.plugin.InternalPlugin;

@SuppressWarnings("unused")
public class CarouselPlugin extends InternalPlugin {
    /**
     * Null until setParams succeeds, and never empty after it does.
     */
    private ArrayList<CarouselItem> widgets;

    public CarouselPlugin() {
    }

    public CarouselPlugin(JSONObject p, Uri id) throws JSONException {
        super(p, id);
    }

    @Override
    public CarouselFragment createFragment() {
        return new CarouselFragment();
    }

    @SuppressWarnings({"unused", "WeakerAccess"})
    public ArrayList<CarouselItem> getWidgets() {
        return widgets;
    }

    @Override
    public void setParams(String configStr) {
        super.setParams(configStr);
        // Cleared first so that a failed re-parse cannot leave the previous list in place.
        widgets = null;

        if (!TextUtils.isEmpty(configStr)) {
            try {
                final JSONObject configObj = new JSONObject(configStr);
                // Built in a local list and stored only once complete, so an error part way
                // through leaves the field null.
                final ArrayList<CarouselItem> widgets = new ArrayList<>();
                final JSONArray widgetsArray = configObj.getJSONArray("widgets");
                for (int i = 0; i < widgetsArray.length(); i++) {
                    final JSONObject widgetObj = widgetsArray.getJSONObject(i);
                    // "plugin_id" is required; if it is missing, a JSONException is thrown and
                    // caught below, which rejects the whole configuration.
                    final CarouselItem item = new CarouselItem(widgetObj.getString("plugin_id"));
                    // "view_type" is optional and keeps the default 0 when absent.
                    item.viewType = widgetObj.optInt("view_type", item.viewType);
                    widgets.add(item);
                }
                if (!widgets.isEmpty()) {
                    this.widgets = widgets;
                }
            } catch (Exception e) {
                // Any failure is only logged here; the null check below turns it into an exception
                // for the caller.
                Logger.error("Plugin " + getId() + " could not parse parameters: " + configStr, e);
            }
        }
        if (this.widgets == null) {
            // Reached for an empty string, an unparsable string or an empty "widgets" array.
            throw new IllegalArgumentException("No widgets configured in parameters!");
        }
    }

    public static class CarouselItem {
        private final String pluginId;
        private int viewType;

        private CarouselItem(String pluginId) {
            this.pluginId = pluginId;
            this.viewType = 0;
        }

        /**
         * The identifier of the plugin configured on this widget.
         */
        public String getPluginId() {
            return pluginId;
        }

        /**
         * The view type to render the plugin in
         */
        public int getViewType() {
            return viewType;
        }

    }
}
