// A plain stand-in for the libbox proxy core (which no registry serves), written from the project's callers.
package io.nekohasekai.libbox;

import java.util.List;

/** Iterator over route prefixes of a {@link TunOptions}. */
public final class RoutePrefixIterator {
    private final List<RoutePrefix> values;
    private int position;

    RoutePrefixIterator(List<RoutePrefix> values) {
        this.values = values;
    }

    public boolean hasNext() {
        return position < values.size();
    }

    public RoutePrefix next() {
        return position < values.size() ? values.get(position++) : null;
    }
}
