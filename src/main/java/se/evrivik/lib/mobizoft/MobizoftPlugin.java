/*
 * Holds one library plugin's settings, parsed from a JSON parameter string: a required feed URL
 * and an optional sort order. It also creates the fragment that shows the library.
 */
package se.evrivik.lib.mobizoft;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.mfr.plugin.InternalPlugin;

public class MobizoftPlugin extends InternalPlugin {

    private String url;
    private ItemComparator sorter;

    public ItemComparator getSorter() {
        return sorter;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public void setParams(final String params) {
        super.setParams(params);
        // Both fields are reset first, so empty or unparseable params never keep values from an
        // earlier call.
        url = null;
        sorter = null;
        if (!TextUtils.isEmpty(params)) {
            try {
                final JSONObject jo = new JSONObject(params);
                // getString throws when "url" is absent. The catch then logs the error and leaves
                // both fields null.
                url = jo.getString("url");
                // A sorter exists only when orderby is given. An unknown orderby or a missing
                // orderdir parses to Default; for example, {"orderby":"title"} sorts by title
                // ascending.
                String orderby = jo.optString("orderby", null);
                String orderdir = jo.optString("orderdir", null);
                if (orderby != null) {
                    sorter = new ItemComparator(ItemComparator.SortField.parse(orderby),
                            ItemComparator.SortDirection.parse(orderdir));
                }
            } catch (Exception e) {
                Logger.error("Plugin " + getId() + " could not parse parameters: " + params, e);
            }
        }
    }

    public MobizoftPlugin() {
        super();
    }

    public MobizoftPlugin(final JSONObject json, final Uri iconSource) throws JSONException {
        super(json, iconSource);
    }

    @Override
    public MobizoftFragment createFragment() {
        return new MobizoftFragment();
    }

}
