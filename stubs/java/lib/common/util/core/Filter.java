/*
 * Stand-in for the maker's utility library (not served by any registry): a list filter, written from its callers.
 */
package lib.common.util.core;

import java.util.Iterator;
import java.util.List;

public abstract class Filter<T> {

    /** True keeps the item. */
    public abstract boolean accept(T item);

    /** Removes every item that is not accepted, in place; returns the same list. */
    public List<T> filter(List<T> items) {
        for (Iterator<T> it = items.iterator(); it.hasNext(); ) {
            if (!accept(it.next())) {
                it.remove();
            }
        }
        return items;
    }
}
