// A plain stand-in for the libbox proxy core (which no registry serves), written from the project's callers.
package io.nekohasekai.libbox;

/** Receives default interface changes from the platform. */
public interface InterfaceUpdateListener {
    void updateDefaultInterface(String interfaceName, int interfaceIndex, boolean isExpensive, boolean isConstrained);
}
