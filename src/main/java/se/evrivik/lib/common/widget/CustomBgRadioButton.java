/*
 * Builds a radio button whose background, when bg_type selects Stadium, is a three-entry state
 * list of GradientLineDrawable instances: checked and enabled, enabled, and any other state. The
 * constructors chain down to the three-argument one using the platform radio button style. That
 * constructor reads the styled attributes, passes the TypedArray to createDrawable, and recycles
 * it only afterwards.
 */
package se.evrivik.lib.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

import se.evrivik.lib.common.R;

public class CustomBgRadioButton extends AppCompatRadioButton {
    public enum BgType {
        None,
        Stadium
    }


    public CustomBgRadioButton(Context context) {
        this(context, null);
    }

    public CustomBgRadioButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.radioButtonStyle);
    }

    public CustomBgRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CustomBgRadioButton, defStyleAttr, 0);

        // The attribute value is used as an enum ordinal, so it must be 0 (None, the default) or 1
        // (Stadium).
        BgType type = BgType.values()[a.getInt(R.styleable.CustomBgRadioButton_bg_type, 0)];

        Drawable bg = createDrawable(type, a);

        a.recycle();

        // A null result means None, leaving the background from the style as it is.
        if (bg != null)
            setBackgroundDrawable(bg);
    }

    private Drawable createDrawable(BgType type, TypedArray a) {
        switch (type) {
            case Stadium:
                GradientLineDrawable.Orientation orientation =
                        GradientLineDrawable.Orientation.values()[
                                a.getInt(R.styleable.CustomBgRadioButton_stadium_orientation, 0)];
                // One orientation and one angle are shared by all three drawables, so the states
                // differ only in their colors.
                int angle = a.getInteger(R.styleable.CustomBgRadioButton_stadium_angle, 0);
                GradientLineDrawable enabled = new GradientLineDrawable();
                enabled.setOrientation(orientation);
                enabled.setAngle(angle);
                enabled.setStartColor(a.getColor(R.styleable.CustomBgRadioButton_stadium_color, 14593280));
                enabled.setEndColor(a.getColor(R.styleable.CustomBgRadioButton_stadium_endColor, 14593280));
                GradientLineDrawable disabled = new GradientLineDrawable();
                disabled.setOrientation(orientation);
                disabled.setAngle(angle);
                // Both the disabled and the checked colors default to the enabled colors read just
                // above, so the enabled drawable must be configured first.
                disabled.setStartColor(a.getColor(R.styleable.CustomBgRadioButton_stadium_colorDisabled, enabled.getStartColor()));
                disabled.setEndColor(a.getColor(R.styleable.CustomBgRadioButton_stadium_endColorDisabled, enabled.getEndColor()));
                GradientLineDrawable checked = new GradientLineDrawable();
                checked.setOrientation(orientation);
                checked.setAngle(angle);
                checked.setStartColor(a.getColor(R.styleable.CustomBgRadioButton_stadium_colorChecked, enabled.getStartColor()));
                checked.setEndColor(a.getColor(R.styleable.CustomBgRadioButton_stadium_endColorChecked, enabled.getEndColor()));

                StateListDrawable tgl = new StateListDrawable();
                // Entries are matched in order and the first match wins. This most specific set
                // comes first, since a checked enabled button also matches the enabled entry
                // below. A checked but disabled button falls through to the last entry.
                tgl.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}, checked);
                tgl.addState(new int[]{android.R.attr.state_enabled}, enabled);
                // The empty set matches every state, so it must stay last.
                tgl.addState(new int[]{}, disabled);

                return tgl;
        }

        return null;
    }
}
