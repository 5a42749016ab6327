/*
 * Builds a button whose background, when the bg_type attribute selects Stadium, is a state list of
 * two GradientLineDrawable instances: one for the enabled state and one for every other state. The
 * three-argument constructor reads the styled attributes, passes the TypedArray to createDrawable,
 * and recycles it only afterwards, because createDrawable still reads from it.
 */
package se.evrivik.lib.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import se.evrivik.lib.common.R;

public class CustomBgButton extends AppCompatButton {
    public enum BgType {
        None,
        Stadium
    }


    public CustomBgButton(Context context) {
        this(context, null);
    }

    public CustomBgButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public CustomBgButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CustomBgButton, defStyleAttr, 0);

        // The attribute value is used directly as an enum ordinal, so it must be 0 (None, the
        // default) or 1 (Stadium).
        BgType type = BgType.values()[a.getInt(R.styleable.CustomBgButton_bg_type, 0)];

        Drawable bg = createDrawable(type, a);

        a.recycle();

        // For None, createDrawable returns null and the background from the style is kept.
        if (bg != null)
            setBackgroundDrawable(bg);
    }

    private Drawable createDrawable(BgType type, TypedArray a) {
        switch (type) {
            case Stadium:
                GradientLineDrawable.Orientation orientation =
                        GradientLineDrawable.Orientation.values()[
                                a.getInt(R.styleable.CustomBgButton_stadium_orientation, 0)];
                int angle = a.getInteger(R.styleable.CustomBgButton_stadium_angle, 0);
                GradientLineDrawable enabled = new GradientLineDrawable();
                enabled.setOrientation(orientation);
                enabled.setStartColor(a.getColor(R.styleable.CustomBgButton_stadium_color, 14593280));
                enabled.setEndColor(a.getColor(R.styleable.CustomBgButton_stadium_endColor, 14593280));
                enabled.setAngle(angle);
                GradientLineDrawable disabled = new GradientLineDrawable();
                disabled.setOrientation(orientation);
                // The disabled colors fall back to the enabled ones, so if they are not set, both
                // states look the same.
                disabled.setStartColor(a.getColor(R.styleable.CustomBgButton_stadium_colorDisabled, enabled.getStartColor()));
                disabled.setEndColor(a.getColor(R.styleable.CustomBgButton_stadium_endColorDisabled, enabled.getEndColor()));
                disabled.setAngle(angle);

                StateListDrawable tgl = new StateListDrawable();
                tgl.addState(new int[]{android.R.attr.state_enabled}, enabled);
                // The empty state set matches any state, and the first matching entry wins, so
                // this entry must come after the enabled one.
                tgl.addState(new int[]{}, disabled);

                return tgl;
        }

        return null;
    }
}
