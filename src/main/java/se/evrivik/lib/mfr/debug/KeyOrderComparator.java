/*
 * Orders map entries by their string keys, ascending or descending as chosen at construction;
 * values are ignored, and entries with equal keys compare as 0.
 */
package se.evrivik.lib.mfr.debug;

import java.util.Comparator;
import java.util.Map;

final class KeyOrderComparator implements Comparator<Map.Entry<String, ?>>
{
    final boolean ascending;

    KeyOrderComparator(final boolean ascending)
    {
        this.ascending = ascending;
    }

    /** @inheritDoc */
    @Override
    public int compare(final Map.Entry<String, ?> o1, final Map.Entry<String, ?> o2)
    {
        if (ascending)
        {
            return o1.getKey().compareTo(o2.getKey());
        }
        return o2.getKey().compareTo(o1.getKey());
    }
}
