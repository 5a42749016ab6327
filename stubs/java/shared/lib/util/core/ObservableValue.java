/*
 * Stand-in for the maker's utility library (not served by any registry): a dispatcher that keeps the last value.
 */
package shared.lib.util.core;

import common.event.core.dispatch.Dispatcher;

public class ObservableValue<T> extends Dispatcher<T> {

    private volatile T value;

    public T getValue() {
        return value;
    }

    @Override
    public void add(T item) {
        value = item;
        super.add(item);
    }
}
