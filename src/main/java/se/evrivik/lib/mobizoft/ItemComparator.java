/*
 * Orders media items by one chosen field, either ascending or reversed. Both the field and the
 * direction come from names matched without regard to case, and a name that matches nothing gives
 * Default.
 */
package se.evrivik.lib.mobizoft;

import java.util.Comparator;

public class ItemComparator implements Comparator<MediaItem> {

    public enum SortField {
        Lang, Timestamp, Title, Default;

        /**
         * A null or unmatched string gives Default; for example, "TITLE" gives Title.
         */
        public static SortField parse(final String str) {
            for (SortField f : values()) {
                if (f.name().equalsIgnoreCase(str)) return f;
            }
            return Default;
        }
    }

    public enum SortDirection {
        Ascending, Descending, Default;

        public static SortDirection parse(final String str) {
            for (SortDirection d : values()) {
                if (d.name().equalsIgnoreCase(str)) {
                    return d;
                }
            }
            return Default;
        }

    }

    private final SortField field;
    private final SortDirection direction;

    public ItemComparator(final SortField field, final SortDirection direction) {
        // A null field or direction becomes Default, so compare never switches on null.
        this.field = field != null ? field : SortField.Default;
        this.direction = direction != null ? direction : SortDirection.Default;
    }

    @Override
    public int compare(final MediaItem lhs, final MediaItem rhs) {
        int ret;
        switch (field) {
            case Lang:
                ret = lhs.getLang().compareTo(rhs.getLang());
                break;
            case Timestamp:
                // Items without a timestamp sort before items that have one. A null lhs against a
                // set rhs gives 0 - 1 = -1, and two nulls give 0.
                if (lhs.getTimestamp() == null || rhs.getTimestamp() == null) {
                    ret = (lhs.getTimestamp() == null ? 0 : 1) - (rhs.getTimestamp() == null ? 0 : 1);
                } else {
                    ret = lhs.getTimestamp().compareTo(rhs.getTimestamp());
                }
                break;
            case Title:
                ret = lhs.getTitle().compareTo(rhs.getTitle());
                break;
            // Every pair compares equal, so a stable sort keeps the order the items already had.
            case Default:
            default:
                ret = 0;
                break;
        }
        // Only Descending flips the sign. Ascending and Default both leave the result ascending.
        switch (direction) {
            case Descending:
                ret = -ret;
                break;
        }
        return ret;
    }

}
