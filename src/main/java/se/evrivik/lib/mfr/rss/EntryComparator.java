package se.evrivik.lib.mfr.rss;

import java.util.Comparator;

/**
 * Sorting helper class for {@link FeedItem}s.
 * <ul>
 * <li>{@link SortField#PubDate} sorts newest first, unless {@link SortDirection#Ascending} is
 * requested</li>
 * <li>{@link SortField#Title} sorts by the case-sensitive title order, reversed when
 * {@link SortDirection#Descending} is requested</li>
 * <li>{@link SortField#Default} will not sort the list and
 * {@link #compare(FeedItem, FeedItem)} always returns {@code 0}</li>
 * </ul>
 */
public class EntryComparator implements Comparator<FeedItem>
{

    /**
     * {@link SortDirection#Default} sorts dates newest first and titles in ascending order.
     */
    public enum SortDirection
    {
        /**
         * Default is a separate value so each field can pick its own natural direction: newest
         * first for dates, A to Z for titles.
         */
        Ascending, Descending, Default;

        /**
         * Matches constant names case-insensitively. A null or unrecognized value yields Default
         * rather than throwing.
         */
        public static SortDirection parse(String value)
        {
            for (SortDirection type : values())
            {
                if (type.name().equalsIgnoreCase(value)) return type;
            }
            return Default;
        }
    }
    public enum SortField
    {
            PubDate, Title, Default;

        public static SortField parse(String value)
        {
            for (SortField type : values())
            {
                if (type.name().equalsIgnoreCase(value)) return type;
            }
            return Default;
        }
    }

    private final SortField sortField;
    private final SortDirection sortDirection;

    /**
     * @param sortField     The {@link SortField} that will be used for comparison, {@code null}
     *                      means {@link SortField#Default}
     * @param sortDirection The {@link SortDirection}, {@code null} means
     *                      {@link SortDirection#Default}
     */
    public EntryComparator(SortField sortField, SortDirection sortDirection)
    {
        this.sortField=sortField == null ? SortField.Default : sortField;
        this.sortDirection=sortDirection == null ? SortDirection.Default : sortDirection;
    }

    /**
     * Compares two {@link FeedItem} values on the configured field and direction.
     */
    @Override
    public int compare(FeedItem lhs, FeedItem rhs)
    {
        int ret;

        switch (sortField)
        {
            case PubDate:
            {
                // Items without a date compare as smaller than dated ones. They therefore come
                // first in Ascending order and last once the result is negated below.
                ret=Comparator.nullsFirst(Comparator.<java.util.Date>naturalOrder()).compare(lhs.getPublishedDate(), rhs.getPublishedDate());

                // Descending falls through into Default, so both negate and sort newest first.
                // Only Ascending keeps the natural date order.
                switch (sortDirection)
                {
                    case Descending:
                    case Default:
                        ret=-ret;
                }
                break;
            }
            // Both titles must be non-null, since String.compareTo does not accept a null
            // argument.
            case Title:
            {
                // Note String.compareTo is case-sensitive
                ret=lhs.getTitle().compareTo(rhs.getTitle());

                // Only Descending negates here, so Default keeps titles in ascending order.
                switch (sortDirection)
                {
                    case Descending:
                        ret=-ret;
                }
                break;
            }
            // Default shares this branch, so the list keeps its existing order under a stable
            // sort.
            default:
            case Default:
            {
                ret=0;
                break;
            }
        }
        return ret;
    }
}
