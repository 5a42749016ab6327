/*
 * A plugin whose JSON parameters describe a widget layout for each screen orientation. setParams
 * parses them into WidgetLayout objects held in an EnumMap, and createFragment returns a
 * WidgetFragment. Each "layout" entry gives an orientation, an optional axis and a "widget" array
 * of WidgetConfig entries. Each entry has a required plugin id and optional label, view type,
 * background, margin, size, weight and importance. getLayout looks up the requested orientation
 * and falls back to the Any layout. A parse error, a layout with no widgets or an empty "layout"
 * array ends in an IllegalArgumentException from setParams.
 */
package se.evrivik.lib.mfr.widget;

import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;

import java.util.ArrayList;
import java.util.EnumMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.mfr.plugin.InternalPlugin;

public class WidgetPlugin extends InternalPlugin {
    /**
     * Null until setParams succeeds, and never empty after it does.
     */
    private EnumMap<WidgetLayout.Orientation, WidgetLayout> layoutsByOrientation;

    @SuppressWarnings("unused")
    public WidgetPlugin() {

    }

    @SuppressWarnings("unused")
    public WidgetPlugin(JSONObject p, Uri id) throws JSONException {
        super(p, id);
    }

    @Override
    public WidgetFragment createFragment() {
        return new WidgetFragment();
    }

    @SuppressWarnings("unused")
    public WidgetLayout getLayout(WidgetLayout.Orientation orientation) {
        WidgetLayout result = null;
        if (layoutsByOrientation != null) {
            result = layoutsByOrientation.get(orientation);
            // Falls back to the Any layout, so the result can still be null: with only Landscape
            // defined, a Portrait request returns null.
            if (result == null) {
                result = layoutsByOrientation.get(WidgetLayout.Orientation.Any);
            }
        }
        return result;
    }

    private static ArrayList<WidgetLayout.WidgetConfig> parseWidgets(JSONArray widgetsArray) throws JSONException {
        if (widgetsArray == null) {
            return null;
        }

        final ArrayList<WidgetLayout.WidgetConfig> result = new ArrayList<>();
        for (int i = 0; i < widgetsArray.length(); i++) {
            final JSONObject widgetObj = widgetsArray.getJSONObject(i);
            final WidgetLayout.WidgetConfig config = new WidgetLayout.WidgetConfig(widgetObj.getString
                    ("plugin_id"));
            // A null default makes an absent label come back as null rather than as an empty
            // string.
            config.label = widgetObj.optString("label", null);
            config.viewType = widgetObj.optInt("view_type", config.viewType);
            // "bg" is read as an int, and any non-zero value means true. When the key is absent
            // the default 1 keeps the background, while "bg": 0 turns it off.
            config.background = widgetObj.optInt("bg", config.background ? 1 : 0) != 0;
            // The default margin of -1 is resolved later by getMarginPx to the margin resource.
            config.margin = widgetObj.optInt("margin", config.margin);
            config.size = widgetObj.optInt("size", config.size);
            config.weight = widgetObj.optInt("weight", config.weight);
            config.important = widgetObj.optInt("important", config.important ? 1 : 0) != 0;
            result.add(config);
        }
        return result;
    }

    @Override
    public void setParams(String configStr) {
        super.setParams(configStr);
        // Cleared first so that a failed re-parse cannot keep the previous layouts.
        layoutsByOrientation = null;

        if (!TextUtils.isEmpty(configStr)) {
            try {
                final JSONObject configObject = new JSONObject(configStr);
                final EnumMap<WidgetLayout.Orientation, WidgetLayout> layoutMap = new EnumMap<>(WidgetLayout.Orientation.class);
                final JSONArray layoutArray = configObject.getJSONArray("layout");
                for (int j = 0; j < layoutArray.length(); j++) {
                    final JSONObject layoutObj = layoutArray.getJSONObject(j);
                    // A missing or unrecognised orientation becomes Any, so two entries without an
                    // orientation collide.
                    WidgetLayout.Orientation orientation = WidgetLayout.Orientation.fromString(layoutObj.optString("orientation"));
                    // The first definition of an orientation wins, and later ones are logged and
                    // skipped.
                    if (!layoutMap.containsKey(orientation)) {
                        // Without a valid "axis", Landscape defaults to Horizontal and the other
                        // orientations to Vertical.
                        WidgetLayout.Axis axis = WidgetLayout.Axis.fromString(layoutObj.optString("axis"),
                                orientation.getDefaultAxis());
                        ArrayList<WidgetLayout.WidgetConfig> widgets = parseWidgets(layoutObj.getJSONArray("widget"));
                        // The WidgetLayout constructor throws on an empty widget list; the catch
                        // below logs it and the whole configuration is rejected.
                        layoutMap.put(orientation, new WidgetLayout(orientation, axis, widgets));
                    } else {
                        Logger.error("Ignoring redefinition of layout for orientation: " + orientation);
                    }
                }
                // The map is stored only once every entry has parsed, so a partial failure leaves
                // the field null.
                if (!layoutMap.isEmpty()) {
                    this.layoutsByOrientation = layoutMap;
                }
            } catch (Exception e) {
                Logger.error("Plugin " + getId() + " could not parse parameters: " + configStr, e);
            }
        }
        if (this.layoutsByOrientation == null) {
            throw new IllegalArgumentException("No layout configured in parameters!");
        }
    }

    @SuppressWarnings("unused")
    public static class WidgetLayout {
        private final Orientation orientation;
        private final ArrayList<WidgetConfig> widgets;
        private final Axis axis;

        public Axis getAxis() {
            return axis;
        }

        @SuppressWarnings("WeakerAccess")
        public Orientation getOrientation() {
            return orientation;
        }

        public ArrayList<WidgetConfig> getWidgets() {
            return widgets;
        }

        private WidgetLayout(Orientation orientation, Axis axis,
                             ArrayList<WidgetConfig> widgets) {
            // Every WidgetLayout holds at least one widget.
            if (widgets.isEmpty()) {
                throw new IllegalArgumentException("No widget in layout");
            }
            this.orientation = orientation;
            this.axis = axis;
            this.widgets = widgets;
        }

        @SuppressWarnings("unused")
        public static class WidgetConfig {
            private final String pluginId;
            private String label;
            private int viewType;
            private boolean background;
            private int margin;
            private int size;
            private int weight;
            private boolean important;

            @SuppressWarnings("WeakerAccess")
            public int getWeight() {
                return weight;
            }

            public boolean isImportant() {
                return important;
            }

            private WidgetConfig(String pluginId) {
                this.pluginId = pluginId;
                this.viewType = 0;
                this.background = true;
                // -1 marks "no margin configured" and is distinct from an explicit 0.
                this.margin = -1;
                this.size = 0;
                this.weight = 1;
                this.important = false;
            }

            public int getSize() {
                return size;
            }

            public int getViewType() {
                return viewType;
            }

            public int getMargin() {
                return margin;
            }

            /**
             * The identifier of the plugin configured on this widget.
             */
            public String getPluginId() {
                return pluginId;
            }

            /**
             * The label configured on this widget, or null if none is set.
             */
            public String getLabel() {
                return label;
            }

            /**
             * True if this widget has a background, false if it is just a container.
             */
            public boolean hasBackground() {
                return background;
            }

            public int getSizePx(Resources res) {
                // Converts dp to pixels and truncates: 10dp at density 1.5 gives 15, and 7dp gives
                // 10.5, which becomes 10.
                return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getSize(),
                        res.getDisplayMetrics());
            }

            public int getMarginPx(Resources res) {
                // The -1 marker selects the default margin resource; any other value, including 0,
                // is converted from dp.
                if (getMargin() == -1) {
                    return res.getDimensionPixelOffset(R.dimen.mfr_widget_frame_default_margin);
                } else {
                    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            getMargin(),
                            res.getDisplayMetrics());
                }
            }
        }

        public enum Orientation {
            Any, Landscape, Portrait;

            public static Orientation fromString(String str) {
                // Matching ignores case, and a null or unknown string falls through to Any.
                if (Landscape.name().equalsIgnoreCase(str)) {
                    return Landscape;
                } else if (Portrait.name().equalsIgnoreCase(str)) {
                    return Portrait;
                } else {
                    return Any;
                }
            }

            public Axis getDefaultAxis() {
                return this == Landscape ? Axis.Horizontal : Axis.Vertical;
            }
        }

        public enum Axis {
            Horizontal, Vertical;

            /**
             * A null or unknown string returns the caller's default.
             */
            public static Axis fromString(String str, Axis defaultValue) {
                if (Horizontal.name().equalsIgnoreCase(str)) {
                    return Horizontal;
                } else if (Vertical.name().equalsIgnoreCase(str)) {
                    return Vertical;
                } else {
                    return defaultValue;
                }
            }
        }
    }
}
