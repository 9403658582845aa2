// A plain stand-in for the libbox proxy core (which no registry serves), written from the project's callers.
package io.nekohasekai.libbox;

/** The tun inbound's DNS mode. */
public final class DNSMode {
    private final String value;

    DNSMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
