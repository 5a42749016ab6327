/*
 * Stand-in for the maker's utility library (not served by any registry): accepts what every added filter accepts.
 */
package lib.common.util.core;

import java.util.ArrayList;
import java.util.List;

public class FilterChain<T> extends Filter<T> {

    private final List<Filter<? super T>> filters = new ArrayList<>();

    public void add(Filter<? super T> filter) {
        filters.add(filter);
    }

    @Override
    public boolean accept(T item) {
        for (Filter<? super T> filter : filters) {
            if (!filter.accept(item)) {
                return false;
            }
        }
        return true;
    }
}
