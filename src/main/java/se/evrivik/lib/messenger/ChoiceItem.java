package se.evrivik.lib.messenger;

import android.graphics.drawable.Drawable;

/**
 * An item of a choice list with an optional icon; its label is {@link Object#toString()}.
 */
public interface ChoiceItem {
    /** The icon, or {@code null} to use {@link #getIconRes()}. */
    Drawable getIcon();

    /** The icon drawable resource id, or {@code 0} for none. */
    int getIconRes();
}
