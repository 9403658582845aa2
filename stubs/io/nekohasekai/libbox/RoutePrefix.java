// A plain stand-in for the libbox proxy core (which no registry serves), written from the project's callers.
package io.nekohasekai.libbox;

/** An address with its prefix length. */
public final class RoutePrefix {
    private final String address;
    private final int prefix;

    RoutePrefix(String address, int prefix) {
        this.address = address;
        this.prefix = prefix;
    }

    public String address() {
        return address;
    }

    public int prefix() {
        return prefix;
    }
}
