// A plain stand-in for the libbox proxy core (which no registry serves), written from the project's callers.
package io.nekohasekai.libbox;

/** DNS lookups done by the platform on behalf of the core. */
public interface LocalDNSTransport {
    void lookup(ExchangeContext ctx, String network, String domain) throws Exception;

    void exchange(ExchangeContext ctx, byte[] message) throws Exception;

    boolean raw();
}
