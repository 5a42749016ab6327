package se.evrivik.lib.messenger;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import se.evrivik.lib.common.log.Logger;

/**
 * An {@link ArrayAdapter} that supports {@link ChoiceItem}'s.
 */
public class IconArrayAdapter<T extends ChoiceItem> extends ArrayAdapter<T> {
    /** The id of the text label in the layout. */
    private int textViewId;
    /** The padding in pixels to apply to all items with icons. */
    private int iconPadding;

    /**
     * Constructs an instance of this class.
     *
     * @param context       The application context.
     * @param resource      The id of the dropdown list item layout.
     * @param textViewId    The id of the text label in the layout, or {@code 0} if the item {@code resource}
     *                        is a {@link TextView}.
     * @param iconPadding   The dimension resource id of the padding to apply to all items with icons, or
     *                        {@code 0} for the default padding.
     * @param values        The list of values.
     */
    public IconArrayAdapter(final Context context, final int resource, final int textViewId, final int iconPadding,
            T[] values) {
        // With textViewId 0, ArrayAdapter uses the whole row as the TextView and throws
        // IllegalStateException if the layout root is not one. It writes each item's toString()
        // into that label.
        super(context, resource, textViewId, values);
        this.textViewId = textViewId;
        setIconPadding(iconPadding);
    }

    private void setIconPadding(final int iconPadding) {
        // Set default item icon padding if avaliable.
        final int paddingId = (iconPadding == 0 ? R.dimen.mfr_simple_dialog_item_icon_padding : iconPadding);
        // The pixel size is resolved once, here, and truncated to whole pixels. For example, 8dp
        // at density 1.5 gives 12 px.
        this.iconPadding = getContext().getResources().getDimensionPixelOffset(paddingId);
    }

    /**
     * Only rows whose item has an icon are changed; other rows keep whatever the base view already
     * shows.
     */
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // Get the view.
        final View v = super.getView(position, convertView, parent);
        // Get the item using it's position.
        final ChoiceItem item = (ChoiceItem) getItem(position);
        // Does this item have a icon?
        if (item.getIcon() != null || item.getIconRes() != 0) {
            // This item has a icon.
            // Find the text view control to set the icon to.
            final TextView textView;
            if (textViewId != 0) {
                // The text view control is within a layout, we get it from there.
                textView = (TextView) v.findViewById(textViewId);
            } else if (v instanceof TextView) {
                // The view itself is a text view control, so we cast it.
                textView = (TextView) v;
            } else {
                // We can't find the text view control.
                textView = null;
            }

            if (textView != null) {
                // Set the icon.
                final Drawable icon = item.getIcon();
                // From API 17 the relative variants put the icon at the start edge, which is the
                // right side in RTL layouts. Older versions always put it on the left.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    // A Drawable takes precedence over a resource id when an item supplies both.
                    if (icon != null) {
                        // This call keeps the drawable's current bounds, so callers must set
                        // bounds on it beforehand.
                        textView.setCompoundDrawablesRelative(icon, null, null, null);
                    } else {
                        textView.setCompoundDrawablesRelativeWithIntrinsicBounds(item.getIconRes(), 0, 0, 0);
                    }
                } else {
                    if (icon != null) {
                        textView.setCompoundDrawables(icon, null, null, null);
                    } else {
                        textView.setCompoundDrawablesWithIntrinsicBounds(item.getIconRes(), 0, 0, 0);
                    }
                }
                textView.setCompoundDrawablePadding(iconPadding);

            } else {
                // This is logged once per bound row, not once per adapter.
                Logger.warn("TextView could not be found");
            }
        }

        return v;
    }

    /**
     * Provides only a resource icon, so getView always takes the resource-id path for it.
     */
    public static class IconItem implements ChoiceItem {
        private String text;
        private int iconRes;

        public IconItem(final String text, final int iconRes) {
            this.text = text;
            this.iconRes = iconRes;
        }

        @Override
        public Drawable getIcon() {
            return null;
        }

        @Override
        public int getIconRes() {
            return iconRes;
        }

        /**
         * ArrayAdapter shows this value as the row's label.
         */
        @Override
        public String toString() {
            return text;
        }
    }
}
