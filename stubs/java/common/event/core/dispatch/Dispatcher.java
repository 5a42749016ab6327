/*
 * Stand-in for the maker's utility library (not served by any registry): an event dispatcher, written from its
 * callers in the MFR app.
 */
package common.event.core.dispatch;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each added item to its listeners, newest registration last, and then, if it has a source, to the source.
 */
public class Dispatcher<T> {

    /** Receives the dispatched items; true consumes the item. */
    public interface Listener<T> {
        boolean onEvent(T value);
    }

    /** Makes new items and sends those that no pending item took over. */
    public interface Source<T> {
        T create();

        boolean merge(T item);

        boolean send(T item);
    }

    private final CopyOnWriteArrayList<Listener<? super T>> listeners = new CopyOnWriteArrayList<>();
    private final Source<T> source;

    public Dispatcher() {
        this(null);
    }

    public Dispatcher(Source<T> source) {
        this.source = source;
    }

    public void addListener(Listener<? super T> listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener<? super T> listener) {
        listeners.remove(listener);
    }

    public void add(T item) {
        for (Listener<? super T> listener : listeners) {
            if (listener.onEvent(item)) {
                return;
            }
        }
        if (source != null && !source.merge(item)) {
            source.send(item);
        }
    }

    /** Creates a new item from the source and dispatches it. */
    public void refresh() {
        if (source != null) {
            add(source.create());
        }
    }
}
