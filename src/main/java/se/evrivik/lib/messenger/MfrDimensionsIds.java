/*
 * Integer resource identifiers kept as public constants for lookups elsewhere.
 */
package se.evrivik.lib.messenger;

public final class MfrDimensionsIds {
    /**
     * The three fields assigned in the static block are not compile-time constants, so callers
     * read them at run time instead of inlining them like the others.
     */
    public static final int mfr_plugin_icon_corner_radius_percent;

    public static final int mfr_slider_shade_gradient_angle = 2131361798;
    public static final int mfr_slider_thumb_gradient_angle = 2131361799;

    public static final int mfr_widget_dynamic_expand_threshold_percentage;
    public static final int mfr_widget_dynamic_shrink_threshold_percentage;

    public static final int abc_config_activityDefaultDur = 2131361792;

    public static final int abc_config_activityShortDur = 2131361793;

    public static final int cancel_button_image_alpha = 2131361794;

    public static final int config_tooltipAnimTime = 2131361795;

    public static final int google_play_services_version = 2131361796;

    public static final int status_bar_notification_info_maxnum = 2131361802;

    static {
        mfr_plugin_icon_corner_radius_percent = 2131361797;
        mfr_widget_dynamic_expand_threshold_percentage = 2131361800;
        mfr_widget_dynamic_shrink_threshold_percentage = 2131361801;
    }
}
