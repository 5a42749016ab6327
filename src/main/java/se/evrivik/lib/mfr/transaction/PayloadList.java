/*
 * Wraps a list of payloads in a value holder; its string form gives the class name and item count,
 * never the items.
 */
package se.evrivik.lib.mfr.transaction;

import java.util.List;

public class PayloadList<T extends Payload> extends ValueHolder<List<T>> {
    // region Constructor

    public PayloadList(final List<T> list) {
        super(list);
    }

    // endregion

    // region Object overloads
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(PayloadList.class.getName());
        sb.append('[');

        final List<T> list = getValue();

        // A null list gives just the class name and empty brackets.
        if (list != null) {
            sb.append(String.format("%d items", list.size()));
        }

        sb.append(']');
        return sb.toString();
    }

    // endregion
}
