/*
 * Web app plugin that opens WebAppFragment and reads two entries from the plugin's option list.
 * HTML sets the page address kept in url2, and VISIBLE_ZOOM_CONTROLS chooses visible or invisible
 * zoom controls. Options it does not recognise go on to the superclass parser. updateFrom copies
 * the zoom mode and address from a newer instance and reports whether either changed.
 */
package se.evrivik.lib.mfr.plugin;

import android.net.Uri;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.JsonUtils;
import se.evrivik.lib.messenger.WebAppFragment;
import se.evrivik.lib.messenger.WebViewFragment;

public class WebAppPlugin extends BaseUrlPlugin {

    private WebViewFragment.ZoomControlsMode visibility;
    private String url2;

    public WebAppPlugin() {
    }

    public String getUrl2() {
        return url2;
    }

    public WebViewFragment.ZoomControlsMode getVisibility() {
        return visibility;
    }

    public void setVisibility(WebViewFragment.ZoomControlsMode visibility) {
        this.visibility = visibility;
    }

    public WebAppPlugin(JSONObject pluginData, Uri customImageUri) throws JSONException {
        super(pluginData, customImageUri);
    }

    @Override
    protected void parseOptions(JSONArray options) throws JSONException {
        // Both are reset first, so an option list without them leaves DEFAULT zoom and no address.
        visibility = WebViewFragment.ZoomControlsMode.DEFAULT;
        url2 = null;

        JSONArray unhandled = new JSONArray();
        for (int i = 0; i < options.length(); ++i) {
            JSONObject obj = options.getJSONObject(i);
            String opt = JsonUtils.getStringOrNull(obj.getJSONObject("Pluginoption"), "name");
            try {
                // Names are matched in upper case, so "html" or "Visible_Zoom_Controls" both
                // match; a name with no constant throws IllegalArgumentException and the option is
                // collected as unhandled.
                WebAppOption option = WebAppOption.valueOf(opt.toUpperCase(Locale.US));
                switch (option) {
                    case HTML:
                        setUrl(JsonUtils.getStringOrNull(obj, "value"));
                        break;
                    case VISIBLE_ZOOM_CONTROLS:
                        // Any non-zero value shows the controls; zero hides them.
                        if (obj.getInt("value") != 0) {
                            setVisibility(WebViewFragment.ZoomControlsMode.VISIBLE);
                        } else {
                            setVisibility(WebViewFragment.ZoomControlsMode.INVISIBLE);
                        }
                        break;
                }
            } catch (IllegalArgumentException ex) {
                unhandled.put(obj);
            }
        }

        // Only options this class did not match reach the superclass.
        super.parseOptions(unhandled);
    }

    @Override
    public WebAppFragment createFragment() {
        return new WebAppFragment();
    }

    @Override
    public boolean updateFrom(Plugin updatedPlugin) {
        // The result is true if the superclass or either field reports a change; Objects.equals
        // treats two nulls as equal, so null to null is no change.
        boolean requiresRefresh = super.updateFrom(updatedPlugin);
        if (updatedPlugin instanceof WebAppPlugin) {
            WebAppPlugin cmsInfo = (WebAppPlugin) updatedPlugin;
            if (!java.util.Objects.equals(getVisibility(), cmsInfo.getVisibility())) {
                setVisibility(cmsInfo.getVisibility());
                requiresRefresh = true;
            }
            if (!java.util.Objects.equals(getUrl2(), cmsInfo.getUrl2())) {
                setUrl(cmsInfo.getUrl2());
                requiresRefresh = true;
            }
        }
        return requiresRefresh;
    }

    /**
     * Writes url2, the value getUrl2 returns and updateFrom compares.
     */
    public void setUrl(String source) {
        this.url2 = source;
    }

    enum WebAppOption {
        HTML, VISIBLE_ZOOM_CONTROLS,
    }
}
