// A plain stand-in for the libbox proxy core (which no registry serves), written from the project's callers.
package io.nekohasekai.libbox;

/** Iterator over the platform's network interfaces. */
public interface NetworkInterfaceIterator {
    boolean hasNext();

    NetworkInterface next();
}
